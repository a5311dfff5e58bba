/* Stand-in for the phone's JSR-184 (M3G) implementation: a plain scene graph that draws nothing. */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Adler32;

import javax.microedition.lcdui.Image;

/**
 * Loads a PNG as one Image2D, or an M3G file (uncompressed sections; object types Header, Appearance,
 * Camera, Group, TriangleStripArray, Light, Mesh, VertexArray, VertexBuffer, World) as
 * its root objects, those no other object refers to.
 */
public class Loader {
    private static final String ID = "\u00ABJSR184\u00BB\r\n\u001A\n";
    private final byte[] b;
    private int p;
    private final Vector objs = new Vector();

    private Loader(byte[] data, int offset) {
        b = data;
        p = offset;
    }

    /** name is a resource path such as "/ymap.m3g". */
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return load(out.toByteArray(), 0);
    }

    public static Object3D[] load(byte[] data, int offset) throws IOException {
        if (data.length - offset > 26 && data[offset + 1] == 'P' && data[offset + 2] == 'N' && data[offset + 3] == 'G') {
            Image img = Image.createImage(data, offset, data.length - offset);
            return new Object3D[] {new Image2D((data[offset + 25] & 4) != 0 ? Image2D.RGBA : Image2D.RGB, img)};
        }
        if (data.length - offset < 12 || !new String(data, offset, 12, "ISO-8859-1").equals(ID)) {
            throw new IOException("neither an M3G nor a PNG file");
        }
        try {
            return new Loader(data, offset + 12).parse();
        } catch (RuntimeException e) {
            throw new IOException("bad M3G file: " + e);
        }
    }

    private Object3D[] parse() throws IOException {
        objs.addElement(null);
        while (p < b.length) {
            int start = p;
            if (u8() != 0) {
                // The JSR-184 Loader inflates zlib-compressed sections, but this stub throws on
                // any section whose compression byte is not zero.
                throw new IOException("compressed sections are not supported");
            }
            int end = start + u32() - 4;
            p += 4;
            while (p < end) {
                int type = u8(), next = u32();
                next += p;
                objs.addElement(object(type));
                p = next;
            }
            Adler32 sum = new Adler32();
            sum.update(b, start, end - start);
            if ((int) sum.getValue() != u32()) {
                throw new IOException("section checksum mismatch");
            }
        }
        Vector roots = (Vector) objs.clone();
        for (int i = 0; i < objs.size(); i++) {
            Object3D[] r = objs.elementAt(i) == null ? new Object3D[0] : ((Object3D) objs.elementAt(i)).refs();
            for (int j = 0; j < r.length; j++) roots.removeElement(r[j]);
        }
        while (roots.removeElement(null)) { }
        Object3D[] out = new Object3D[roots.size()];
        roots.copyInto(out);
        return out;
    }

    private Object3D object(int type) throws IOException {
        switch (type) {
            case 0:
                // This is the header's external-reference flag: a real Loader fetches the
                // referenced files, while this stub throws whenever the flag is set.
                if (b[p + 2] != 0) {
                    throw new IOException("external references are not supported");
                }
                return null;
            case 3: {
                Appearance a = new Appearance();
                o3d(a);
                // A real Loader links the Appearance's material, texture and other objects, but
                // this stub skips their references.
                p += 17;
                int textures = u32();
                p += 4 * textures;
                return a;
            }
            case 5: {
                Camera c = new Camera();
                node(c);
                if (u8() == Camera.GENERIC) {
                    c.proj.set(floats(16));
                } else {
                    // A real Loader treats the PARALLEL type as a parallel projection, but this
                    // stub makes every non-generic camera a perspective one.
                    c.setPerspective(f(), f(), f(), f());
                }
                return c;
            }
            case 9:
                return group(new Group());
            case 11: {
                TriangleStripArray t = new TriangleStripArray();
                o3d(t);
                int enc = u8(), first = 0;
                int[] idx = null;
                if (enc < 128) {
                    first = enc == 0 ? u32() : enc == 1 ? u8() : u16();
                } else {
                    idx = new int[u32()];
                    for (int i = 0; i < idx.length; i++) idx[i] = enc == 128 ? u32() : enc == 129 ? u8() : u16();
                }
                int[] len = new int[u32()];
                for (int i = 0; i < len.length; i++) len[i] = u32();
                t.init(idx, first, len);
                return t;
            }
            case 12: {
                Light l = new Light();
                node(l);
                p += 12;
                l.setColor(u8() << 16 | u8() << 8 | u8());
                l.setMode(u8());
                l.setIntensity(f());
                return l;
            }
            case 14: {
                Mesh m = new Mesh();
                node(m);
                m.vb = (VertexBuffer) ref();
                int n = u32();
                m.ib = new IndexBuffer[n];
                m.ap = new Appearance[n];
                for (int i = 0; i < n; i++) {
                    m.ib[i] = (IndexBuffer) ref();
                    m.ap[i] = (Appearance) ref();
                }
                return m;
            }
            case 20: {
                VertexArray va = new VertexArray(0, 0, 0);
                o3d(va);
                va.size = u8();
                va.comps = u8();
                int enc = u8();
                va.count = u16();
                va.data = new short[va.count * va.comps];
                for (int i = 0; i < va.data.length; i++) {
                    int s = (va.size == 1 ? (byte) u8() : (short) u16()) + (enc == 1 && i >= va.comps ? va.data[i - va.comps] : 0);
                    va.data[i] = va.size == 1 ? (byte) s : (short) s;
                }
                return va;
            }
            case 21: {
                VertexBuffer vb = new VertexBuffer();
                o3d(vb);
                p += 4;
                VertexArray pos = (VertexArray) ref();
                float[] bias = floats(3);
                // Only positions are set; the normals, colours and texture coordinates that a real
                // Loader attaches are left unread.
                vb.setPositions(pos, f(), bias);
                return vb;
            }
            case 22: {
                World w = (World) group(new World());
                w.setActiveCamera((Camera) ref());
                // The Background reference is dropped, so unlike with a real Loader, the World
                // gets no background.
                ref();
                return w;
            }
            default:
                // A real Loader reads every M3G object type, including Background and Texture2D,
                // but this stub throws for any type missing from the switch.
                throw new IOException("unsupported M3G object type " + type);
        }
    }

    private void o3d(Object3D o) {
        o.setUserID(u32());
        int tracks = u32();
        p += 4 * tracks;
        int n = u32();
        if (n > 0) {
            Hashtable params = new Hashtable();
            for (int i = 0; i < n; i++) {
                Integer id = new Integer(u32());
                byte[] v = new byte[u32()];
                System.arraycopy(b, p, v, 0, v.length);
                p += v.length;
                params.put(id, v);
            }
            o.setUserObject(params);
        }
    }

    private void node(Node n) {
        o3d(n);
        if (u8() != 0) {
            n.setTranslation(f(), f(), f());
            n.setScale(f(), f(), f());
            n.setOrientation(f(), f(), f(), f());
        }
        if (u8() != 0) {
            Transform t = new Transform();
            t.set(floats(16));
            n.setTransform(t);
        }
        n.setRenderingEnable(u8() != 0);
        n.setPickingEnable(u8() != 0);
        p += 5;
        int align = u8();
        p += align * 10;
    }

    private Group group(Group g) throws IOException {
        node(g);
        for (int i = u32(); i > 0; i--) g.addChild((Node) ref());
        return g;
    }

    private Object3D ref() throws IOException {
        int i = u32();
        if (i < 0 || i >= objs.size()) {
            throw new IOException("bad object reference " + i);
        }
        return (Object3D) objs.elementAt(i);
    }

    private float[] floats(int n) {
        float[] v = new float[n];
        for (int i = 0; i < n; i++) v[i] = f();
        return v;
    }

    private int u8() { return b[p++] & 0xFF; }
    private int u16() { return u8() | u8() << 8; }
    private int u32() { return u16() | u16() << 16; }
    private float f() { return Float.intBitsToFloat(u32()); }
}
