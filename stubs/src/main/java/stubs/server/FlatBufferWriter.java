/*
 * Part of the stand-in for the plot SDK's (com.calravik.retail.android) server, which cannot be
 * had here (see PlotServer). A small FlatBuffer writer of its own, so that the stand-in needs no
 * library: it lays out tables, vectors and strings little-endian, with the root offset first, the
 * vtable before each table and every offset pointing forward, as the SDK's FlatBufferReader reads
 * them. Fields are named by their vtable offset (4 for the first field, 6 for the second, ...),
 * the same ids the SDK's readers pass to getFieldOffset.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FlatBufferWriter {

    /** Something an offset can point at: a table, a vector or a string. */
    public interface Node {
    }

    public static final class Str implements Node {
        final byte[] utf8;

        public Str(String value) {
            this.utf8 = value.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** A vector of offsets (tables or strings) or of inline structs. */
    public static final class Vec implements Node {
        final List<Node> offsets;
        final byte[] structs;
        final int count;
        final int align;

        private Vec(List<Node> offsets, byte[] structs, int count, int align) {
            this.offsets = offsets;
            this.structs = structs;
            this.count = count;
            this.align = align;
        }

        public static Vec of(List<? extends Node> nodes) {
            return new Vec(new ArrayList<>(nodes), null, nodes.size(), 4);
        }

        /** Structs of equal size laid out one after the other. */
        public static Vec structs(List<byte[]> structs, int align) {
            int size = 0;
            for (byte[] s : structs) {
                size += s.length;
            }
            byte[] all = new byte[size];
            int at = 0;
            for (byte[] s : structs) {
                System.arraycopy(s, 0, all, at, s.length);
                at += s.length;
            }
            return new Vec(null, all, structs.size(), Math.max(4, align));
        }
    }

    private static final class Field {
        final byte[] inline;
        final int align;
        final Node ref;

        Field(byte[] inline, int align, Node ref) {
            this.inline = inline;
            this.align = align;
            this.ref = ref;
        }
    }

    public static final class Table implements Node {
        private final TreeMap<Integer, Field> fields = new TreeMap<>();

        private Table put(int id, Field field) {
            if (id < 4 || id % 2 != 0) {
                throw new IllegalArgumentException("field id must be 4, 6, 8, ...: " + id);
            }
            fields.put(id, field);
            return this;
        }

        public Table addBool(int id, boolean value) {
            return put(id, new Field(new byte[] {(byte) (value ? 1 : 0)}, 1, null));
        }

        public Table addByte(int id, int value) {
            return put(id, new Field(new byte[] {(byte) value}, 1, null));
        }

        public Table addInt(int id, int value) {
            return put(id, new Field(le(value, 4), 4, null));
        }

        public Table addLong(int id, long value) {
            return put(id, new Field(le(value, 8), 8, null));
        }

        /** An inline struct (e.g. from {@link #floats}). */
        public Table addStruct(int id, byte[] struct, int align) {
            return put(id, new Field(struct.clone(), align, null));
        }

        public Table addString(int id, String value) {
            return value == null ? this : put(id, new Field(null, 4, new Str(value)));
        }

        public Table addNode(int id, Node node) {
            return node == null ? this : put(id, new Field(null, 4, node));
        }
    }

    /** Little-endian 32-bit floats, one after the other (a struct of floats). */
    public static byte[] floats(float... values) {
        byte[] out = new byte[values.length * 4];
        for (int i = 0; i < values.length; i++) {
            System.arraycopy(le(Float.floatToIntBits(values[i]), 4), 0, out, i * 4, 4);
        }
        return out;
    }

    private static byte[] le(long value, int size) {
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++) {
            out[i] = (byte) (value >>> (8 * i));
        }
        return out;
    }

    // ---- writing ----

    private byte[] buf = new byte[1024];
    private int size;
    private final Deque<Object[]> pending = new ArrayDeque<>();

    private FlatBufferWriter() {
    }

    /** Lays out the buffer with root as its root table. */
    public static byte[] finish(Table root) {
        FlatBufferWriter w = new FlatBufferWriter();
        w.reserve(4);
        w.pending.add(new Object[] {0, root});
        while (!w.pending.isEmpty()) {
            Object[] p = w.pending.poll();
            int at = (Integer) p[0];
            int target = w.write((Node) p[1]);
            w.setInt(at, target - at);
        }
        return Arrays.copyOf(w.buf, w.size);
    }

    private int write(Node node) {
        if (node instanceof Table) {
            return writeTable((Table) node);
        }
        if (node instanceof Vec) {
            return writeVec((Vec) node);
        }
        return writeStr((Str) node);
    }

    private int writeStr(Str str) {
        pad(4, 0);
        int at = size;
        append(le(str.utf8.length, 4));
        append(str.utf8);
        append(new byte[] {0});
        return at;
    }

    private int writeVec(Vec vec) {
        // The elements, after the 4-byte length, start at the element alignment.
        pad(vec.align, 4);
        int at = size;
        append(le(vec.count, 4));
        if (vec.structs != null) {
            append(vec.structs);
        } else {
            for (Node item : vec.offsets) {
                pending.add(new Object[] {size, item});
                reserve(4);
            }
        }
        return at;
    }

    private int writeTable(Table table) {
        int slots = table.fields.isEmpty() ? 0 : (table.fields.lastKey() - 4) / 2 + 1;
        int vtableSize = 4 + 2 * slots;
        pad(2, 0);
        int vtable = size;
        reserve(vtableSize);

        int maxAlign = 4;
        for (Field f : table.fields.values()) {
            maxAlign = Math.max(maxAlign, f.align);
        }
        pad(maxAlign, 0);
        int start = size;
        append(le(start - vtable, 4));

        // Largest alignment first keeps the padding small.
        List<Map.Entry<Integer, Field>> order = new ArrayList<>(table.fields.entrySet());
        order.sort(Comparator.comparingInt((Map.Entry<Integer, Field> e) -> -e.getValue().align));
        TreeMap<Integer, Integer> offsets = new TreeMap<>();
        for (Map.Entry<Integer, Field> e : order) {
            Field f = e.getValue();
            pad(f.align, 0);
            offsets.put(e.getKey(), size - start);
            if (f.ref != null) {
                pending.add(new Object[] {size, f.ref});
                reserve(4);
            } else {
                append(f.inline);
            }
        }
        int tableSize = size - start;
        setShort(vtable, vtableSize);
        setShort(vtable + 2, tableSize);
        for (Map.Entry<Integer, Integer> e : offsets.entrySet()) {
            setShort(vtable + e.getKey(), e.getValue());
        }
        return start;
    }

    /** Pads with zeros until (size + extra) is a multiple of align (and size of 4 when extra > 0). */
    private void pad(int align, int extra) {
        while ((size + extra) % align != 0 || (extra > 0 && size % 4 != 0)) {
            append(new byte[] {0});
        }
    }

    private void reserve(int n) {
        append(new byte[n]);
    }

    private void append(byte[] bytes) {
        if (size + bytes.length > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, size + bytes.length));
        }
        System.arraycopy(bytes, 0, buf, size, bytes.length);
        size += bytes.length;
    }

    private void setInt(int at, int value) {
        System.arraycopy(le(value, 4), 0, buf, at, 4);
    }

    private void setShort(int at, int value) {
        System.arraycopy(le(value, 2), 0, buf, at, 2);
    }
}
