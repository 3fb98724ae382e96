package au.com.melmeren.model.geo;

import au.com.melmeren.lang.Holder;

/**
 * A shape made of vertices that can be walked one by one.
 */
public interface IPolygonal {

    /**
     * Visits the vertices in order until the handler sets the holder to true.
     */
    void enumerateVertices(IVertexHandler vertexHandler);

    /**
     * Receives each vertex of a walk.
     */
    interface IVertexHandler {
        /**
         * @param vertex     the current vertex
         * @param isComplete set to true to stop the walk after this vertex
         */
        void handleVertex(Point vertex, Holder<Boolean> isComplete);
    }
}
