/*
 * Stores, for each filter id, a map from hash id to a long crossing time, with each filter in its
 * own SharedPreferences file named "CountableFilter" plus the id. Every public per-filter method
 * reopens that filter's file first, so the shared preferences field only ever holds the filter
 * used last. Writes use apply, so they are queued rather than written before returning.
 * deletePreferenceFiles wipes all preference files whose names contain the prefix.
 */
package au.com.melmeren;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Map;

public final class CountableFilterStore
{
    private Context context;
    private final String filterPrefix;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    public CountableFilterStore(Context context)
    {
        this.filterPrefix = "CountableFilter";
        this.context = context;
    }

    /**
     * Replaces whatever file a previous call left open, which is why each method calls this before
     * touching preferences.
     */
    private void openPreferences(String filterId)
    {
        this.preferences = this.context.getSharedPreferences("CountableFilter" + filterId, Context.MODE_PRIVATE);
    }

    public void putCount(String filterId, String hashId, long crossingTime)
    {
        openPreferences(filterId);
        editor = preferences.edit();
        editor.putLong(hashId, crossingTime);
        editor.apply();
    }

    public Map<String, Long> getCounts(String filterId)
    {
        try
        {
            openPreferences(filterId);
            // Values are the crossing times written by putCount. Any exception gives null rather
            // than an empty map, so callers must check for null.
            return (Map<String, Long>) preferences.getAll();
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    public void deletePreferenceFiles()
    {
        // Lists the app's shared_prefs directory directly; listFiles returns null if the directory
        // is missing, and the loop is skipped.
        File sharedPrefDir = new File("/data/data/" + context.getPackageName() + "/shared_prefs/");
        File[] sharedPrefFiles = sharedPrefDir.listFiles();
        if(sharedPrefFiles != null)
        {
            for (File file : sharedPrefFiles)
            {
                if(file.getName().contains("CountableFilter"))
                {
                    String name = file.getName();
                    if (name.endsWith(".xml"))
                    {
                        // Strips ".xml" to get the preference name, e.g. "CountableFilterA.xml"
                        // becomes "CountableFilterA". It then clears that file through the API
                        // with a synchronous commit before deleting it.
                        context.getSharedPreferences(name.substring(0, name.length() - 4), Context.MODE_PRIVATE).edit().clear().commit();
                    }
                    // Any name containing the prefix is deleted, even one without the .xml suffix.
                    file.delete();
                }
            }
        }
    }


    public void removeCount(final String filterId, final String hashId) {
        openPreferences(filterId);
        preferences.edit().remove(hashId).apply();
    }

    public void clearCounts(final String filterId) {
        openPreferences(filterId);
        preferences.edit().clear().apply();
    }
}
