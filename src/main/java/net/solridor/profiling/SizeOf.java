/*
 * Estimates how much heap objects use, either for one object alone or for everything it reaches by
 * reference. Exact per-object sizes come from Agent.getInstr(). The static helpers measure arrays
 * and test objects once to derive header and per-field sizes, and keep the results in static
 * fields. The instance methods size, deepSize and deepSizeMap all go through marginalSize. It uses
 * isMarginal to skip null, ignored, flyweight and already-counted objects, recurses into reference
 * fields and array elements, and can build an indented text log that is written to log in one
 * piece at the end.
 */
package net.solridor.profiling;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.junit.Test;

public class SizeOf {

    /**
     * Actual size of a particular object on the heap.
     *
     * @param obj object whose size should be determined
     * @return object size in bytes, or 0 if {@code null} pointer
     */
    public static long sizeOf(final Object obj) {
        // A null reference occupies no heap of its own, so it adds nothing to any total built from
        // this method.
        if (obj == null) {
            return 0;
        } else {
            // Every other size in this class is built on this call, so nothing here works until
            // Agent.getInstr() can measure objects.
            return Agent.getInstr().getObjectSize(obj);
        }
    }
    /**
     * Caches per-field sizes keyed by class identity. At most one entry exists for each primitive
     * type, plus one shared entry under Object.class for all reference types.
     */
    private static final Map<Class<?>, Long> FIELD_SIZES = new IdentityHashMap<Class<?>, Long>();

    /**
     * Approximate average horizontal size of instance fields for an object on the heap. This can not be used to
     * accurately predict the actual size of an object (for that see {@link #sizeOf(java.lang.Object)}), but it can be
     * used to approximate the cumulative impact on the heap of a large number of objects.
     *
     * @param clazz field
     */
    public static long sizeOfField(Class<?> clazz) {
        if (clazz == null) {
            return 0;
        } else {
            // All reference fields take the same slot width whatever their declared type, so they
            // are folded onto Object.class and share a single cache entry.
            if (!clazz.isPrimitive()) {
                clazz = Object.class;
            }
            Long size = FIELD_SIZES.get(clazz);
            if (size == null) {
                // determine an 'average size' by allocating a large test array and looking at horizontal spacing
                final Object array = Array.newInstance(clazz, 1024);
                // use integer division
                size = sizeOf(array) / 1024;
                FIELD_SIZES.put(clazz, size);
            }
            return size;
        }
    }
    /**
     * A negative value means the header has not been measured yet. The first call that needs it
     * replaces the -1 with a measured value.
     */
    private static long OBJECT_HEADER_SIZE = -1;
    private static long ARRAY_HEADER_SIZE = -1;

    /**
     * Give an approximation of header size for a given class.
     *
     * @param clazz An object class
     * @return The size of an object header of the given class, in bytes.
     */
    public static long sizeOfHeader(final Class<?> clazz) {
        if (clazz == null) {
            return 0;
        } else if (clazz.isPrimitive()) {
            return 0;
        } else if (clazz.isArray()) {
            if (ARRAY_HEADER_SIZE < 0) {
                // Bytes per byte element, averaged over a large array. For example, if byte[1024]
                // measured 1040, this is 1040 / 1024 = 1.
                final long elemSize = sizeOf(new byte[1024]) / 1024;
                // Set only after sizeOf has worked, so a call made before the agent is loaded
                // leaves the header unmeasured.
                ARRAY_HEADER_SIZE = Long.MAX_VALUE;
                // Each byte[i] is measured and i elements' worth of bytes are subtracted. The
                // smallest remainder is kept, because padding can only make an array larger than
                // its header plus its data.
                for (int i = 0; i < 256; ++i) {
                    long size = sizeOf(new byte[i]) - i * elemSize;
                    if (size < ARRAY_HEADER_SIZE) {
                        ARRAY_HEADER_SIZE = size;
                    }
                }
            }
            return ARRAY_HEADER_SIZE;
        } else {
            if (OBJECT_HEADER_SIZE < 0) {
                // The object at index i declares exactly i byte fields; index 0 is a plain Object.
                // This lets the loop below subtract i byte widths and see the header alone.
                final Object[] testObjects = new Object[]{
                    new Object(),
                    new Object() {

                        byte a1;
                    },
                    new Object() {

                        byte a1;
                        byte a2;
                    },
                    new Object() {

                        byte a1;
                        byte a2;
                        byte a3;
                    },
                    new Object() {

                        byte a1;
                        byte a2;
                        byte a3;
                        byte a4;
                    },
                    new Object() {

                        byte a1;
                        byte a2;
                        byte a3;
                        byte a4;
                        byte a5;
                    },
                    new Object() {

                        byte a1;
                        byte a2;
                        byte a3;
                        byte a4;
                        byte a5;
                        byte a6;
                    },
                    new Object() {

                        byte a1;
                        byte a2;
                        byte a3;
                        byte a4;
                        byte a5;
                        byte a6;
                        byte a7;
                    },
                    new Object() {

                        byte a1;
                        byte a2;
                        byte a3;
                        byte a4;
                        byte a5;
                        byte a6;
                        byte a7;
                        byte a8;
                    },
                    new Object() {

                        byte a1;
                        byte a2;
                        byte a3;
                        byte a4;
                        byte a5;
                        byte a6;
                        byte a7;
                        byte a8;
                        byte a9;
                    },
                    new Object() {

                        byte a1;
                        byte a2;
                        byte a3;
                        byte a4;
                        byte a5;
                        byte a6;
                        byte a7;
                        byte a8;
                        byte a9;
                        byte aA;
                    },
                    new Object() {

                        byte a1;
                        byte a2;
                        byte a3;
                        byte a4;
                        byte a5;
                        byte a6;
                        byte a7;
                        byte a8;
                        byte a9;
                        byte aA;
                        byte aB;
                    },
                    new Object() {

                        byte a1;
                        byte a2;
                        byte a3;
                        byte a4;
                        byte a5;
                        byte a6;
                        byte a7;
                        byte a8;
                        byte a9;
                        byte aA;
                        byte aB;
                        byte aC;
                    },
                    new Object() {

                        byte a1;
                        byte a2;
                        byte a3;
                        byte a4;
                        byte a5;
                        byte a6;
                        byte a7;
                        byte a8;
                        byte a9;
                        byte aA;
                        byte aB;
                        byte aC;
                        byte aD;
                    },
                    new Object() {

                        byte a1;
                        byte a2;
                        byte a3;
                        byte a4;
                        byte a5;
                        byte a6;
                        byte a7;
                        byte a8;
                        byte a9;
                        byte aA;
                        byte aB;
                        byte aC;
                        byte aD;
                        byte aE;
                    },
                    new Object() {

                        byte a1;
                        byte a2;
                        byte a3;
                        byte a4;
                        byte a5;
                        byte a6;
                        byte a7;
                        byte a8;
                        byte a9;
                        byte aA;
                        byte aB;
                        byte aC;
                        byte aD;
                        byte aE;
                        byte aF;
                    },
                    new Object() {

                        byte a1;
                        byte a2;
                        byte a3;
                        byte a4;
                        byte a5;
                        byte a6;
                        byte a7;
                        byte a8;
                        byte a9;
                        byte aA;
                        byte aB;
                        byte aC;
                        byte aD;
                        byte aE;
                        byte aF;
                        byte a0;
                    },};
                final long elemSize = sizeOf(new byte[1024]) / 1024;
                // Starting above every possible remainder lets the first measurement always win;
                // as above, it is set only after sizeOf has worked.
                OBJECT_HEADER_SIZE = Long.MAX_VALUE;
                for (int i = 0; i < testObjects.length; ++i) {
                    // For example, with elemSize 1, an object with 3 byte fields measuring 16
                    // gives 16 - 3 = 13. The minimum over all 17 objects strips away alignment
                    // padding.
                    long size = sizeOf(testObjects[i]) - i * elemSize;
                    if (size < OBJECT_HEADER_SIZE) {
                        OBJECT_HEADER_SIZE = size;
                    }
                }
            }
            return OBJECT_HEADER_SIZE;
        }
    }

    /**
     * Maps each object to a Long by identity. Its toString prints each key as simple class name
     * plus identity hash instead of calling the key's own toString, so the output does not depend
     * on key contents.
     */
    private static class IdentityLongHashMap<ElemT> extends IdentityHashMap<ElemT, Long> {

        @Override
        public String toString() {
            Iterator<Entry<ElemT, Long>> i = entrySet().iterator();
            if (!i.hasNext()) {
                return "{}";
            }

            StringBuilder sb = new StringBuilder();
            sb.append('{');
            // Writes entries until the iterator runs out. The empty map was already handled above,
            // so the first next() always has an element.
            for (;;) {
                Entry<ElemT, Long> e = i.next();
                ElemT key = e.getKey();
                Long value = e.getValue();
                if (key == null) {
                    sb.append("NULL");
                } else {
                    sb.append(key.getClass().getSimpleName()).append('@').append(System.identityHashCode(key));
                }
                sb.append('=').append(value);
                if (!i.hasNext()) {
                    return sb.append('}').toString();
                }
                sb.append(',').append(' ');
            }
        }
    }

    /**
     * A Set that compares elements by identity rather than equals. It is stored as the keys of an
     * IdentityHashMap, and every key maps to the shared VALUE marker.
     */
    private static class IdentityHashSet<ElemT> implements Set<ElemT> {

        private final Map<ElemT, Object> backingMap = new IdentityHashMap<ElemT, Object>();
        private static final Object VALUE = new Object();

        @Override
        public boolean add(ElemT e) {
            // put returns the previous value, which is VALUE only when the element was already
            // present. The method therefore returns true exactly when the element is new.
            return (backingMap.put(e, VALUE) != VALUE);
        }

        @Override
        public boolean addAll(Collection<? extends ElemT> c) {
            boolean mod = false;
            for (ElemT e : c) {
                // Every element is added even after an earlier one reports a change. The result is
                // true if at least one element was new.
                mod |= add(e);
            }
            return mod;
        }

        @Override
        public String toString() {
            Iterator<ElemT> i = iterator();
            if (!i.hasNext()) {
                return "[]";
            }

            StringBuilder sb = new StringBuilder();
            sb.append('[');
            for (;;) {
                ElemT key = i.next();
                if (key == null) {
                    sb.append("NULL");
                } else {
                    sb.append(key.getClass().getSimpleName()).append('@').append(System.identityHashCode(key));
                }
                if (!i.hasNext()) {
                    return sb.append(']').toString();
                }
                sb.append(',').append(' ');
            }
        }
        // the rest are passed through

        @Override
        public int size() {
            return backingMap.size();
        }

        @Override
        public boolean isEmpty() {
            return backingMap.isEmpty();
        }

        @Override
        public boolean contains(Object o) {
            // Delegates to the key set, so the lookup uses identity. Two equal but distinct
            // objects therefore do not match.
            return backingMap.keySet().contains(o);
        }

        @Override
        public Iterator<ElemT> iterator() {
            return backingMap.keySet().iterator();
        }

        @Override
        public Object[] toArray() {
            return backingMap.keySet().toArray();
        }

        @Override
        public <T> T[] toArray(T[] a) {
            return backingMap.keySet().toArray(a);
        }

        @Override
        public boolean remove(Object o) {
            return backingMap.keySet().remove(o);
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            return backingMap.keySet().containsAll(c);
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            return backingMap.keySet().retainAll(c);
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            return backingMap.keySet().removeAll(c);
        }

        @Override
        public void clear() {
            backingMap.keySet().clear();
        }

        @Override
        public int hashCode() {
            // hashCode and equals follow the key set, so comparisons with another set go through
            // that key set's rules.
            return backingMap.keySet().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return backingMap.keySet().equals(obj);
        }
    }
    /**
     * Built lazily on the first Comparable argument to isKnownFlyweight. After that it is only
     * read.
     */
    private static Set<Object> discoveredFlyweights = null;

    /**
     * Checks whether the given object is class data, an enum constant or a known system flyweight
     */
    public static boolean isKnownFlyweight(Object obj) {
        if (obj == null) {
            return false;
        } else if (obj instanceof Class) {
            return true;
        } else if (obj instanceof AccessibleObject) {
            return true;
        } else if (obj instanceof Enum) {
            return true;
        } else if (!(obj instanceof Comparable)) {
            return false;
        } else {
            if (discoveredFlyweights == null) {
                final Set<Object> fw = discoveredFlyweights = new IdentityHashSet<Object>();

                fw.add(Boolean.TRUE);
                fw.add(Boolean.FALSE);

                // Only the cached boxed values found by probing are recorded, so this method is better used to
                // establish that a given object IS NOT a flyweight, rather than that it definitely IS one.
                for (long c = 0; c < 256; ++c) {
                    final Character test = (char) c;
                    // Boxing goes through Character.valueOf. Identity with a second valueOf result
                    // therefore shows that this value comes from a shared cache rather than a
                    // fresh allocation.
                    if (test == Character.valueOf((char) c)) {
                        fw.add(test);
                    }
                }
                for (long b = -128; b <= 127; ++b) {
                    final Byte test = (byte) b;
                    fw.add(test); // every Byte value is cached
                }
                // The range reaches past the usual small-value caches on both sides. Only values
                // that prove to be identical on two boxings are recorded, whatever range this
                // runtime caches.
                for (long s = -256; s < 256; ++s) {
                    final Short test = (short) s;
                    if (test == Short.valueOf((short) s)) {
                        fw.add(test);
                    }
                }
                for (long i = -256; i < 256; ++i) {
                    final Integer test = (int) i;
                    if (test == Integer.valueOf((int) i)) {
                        fw.add(test);
                    }
                }
                for (long l = -256; l < 256; ++l) {
                    final Long test = l; // this is auto-boxed
                    if (test == Long.valueOf(l)) {
                        fw.add(test);
                    }
                }
                for (float f : new float[]{0, Float.NaN, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY}) {
                    final Float test = f;
                    if (test == Float.valueOf(f)) {
                        fw.add(test);
                    }
                }
                // Probes powers of two from 1/256 up to 256: 17 values, made by doubling from 2^-8
                // to 2^8.
                for (float f = 1 / 256f; f <= 256; f *= 2) {
                    final Float test = f;
                    if (test == Float.valueOf(f)) {
                        fw.add(test);
                    }
                }
                for (double d : new double[]{0, Double.NaN, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY}) {
                    final Double test = d;
                    if (test == Double.valueOf(d)) {
                        fw.add(test);
                    }
                }
                for (double d = 1 / 256.0; d <= 256; d *= 2) {
                    final Double test = d;
                    if (test == Double.valueOf(d)) {
                        fw.add(test);
                    }
                }
                fw.add("".intern()); // the interned empty string
            }
            // Checked by identity, so an equal value that is a separate instance is not treated as
            // a flyweight.
            return discoveredFlyweights.contains(obj);
        }
    }

    /**
     * Work through all static fields of this class, and all parent classes, and find all referenced objects. As best as
     * possible, exclude primitive data to avoid concerns of auto-boxing.
     */
    public static Set<Object> getStaticObjects(Class<?> clazz) {
        // The map is keyed by identity. An object referenced from several static fields is
        // therefore returned once. A null field value becomes a null key.
        final Map<Object, Object> constants = new IdentityHashMap<Object, Object>();
        // Climbs from the given class through each superclass up to Object, so inherited static
        // fields are collected too.
        while (clazz != null) {
            for (Field f : clazz.getDeclaredFields()) {
                // Made accessible before the modifier check, so private static fields of any class
                // in the chain can be read.
                f.setAccessible(true);
                int mod = f.getModifiers();
                // Primitive statics are skipped because reading them would box the values, and
                // those boxes are not objects that the class actually holds.
                if (Modifier.isStatic(mod) && !f.getType().isPrimitive()) {
                    try {
                        // The value string naming the field is stored but never returned; only the
                        // key set reaches the caller.
                        constants.put(f.get(null), clazz.getSimpleName() + '.' + f.getName());
                    } catch (IllegalArgumentException ex) {
                        throw new RuntimeException(ex);
                    } catch (IllegalAccessException ex) {
                        throw new RuntimeException(ex);
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }
        return constants.keySet();
    }

    /**
     * Objects in this set are excluded from every size. They are matched by identity, and the test
     * fills the set from getStaticObjects.
     */
    public final Set<Object> ignoredObjects = new IdentityHashSet<Object>();

    /**
     * When non-null, each public sizing call writes one complete log of its traversal here, ending
     * with a newline.
     */
    public OutputStream log = null;

    public long size(Object obj) {
        if (log == null) {
            // A level of -1 asks for a shallow measure. With no count map and no log, marginalSize
            // returns the object's own size without looking at its fields.
            return marginalSize(obj, null, -1, null);
        } else {
            final StringBuilder out = new StringBuilder();
            final long size = marginalSize(obj, null, -1, out);
            try {
                // The whole traversal is logged into memory first and written once, so a failed
                // write cannot leave a partial log behind.
                log.write(out.append('\n').toString().getBytes());
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            return size;
        }
    }

    public long deepSize(Object obj) {
        // A fresh identity map for each call records every visited object. An object reached more
        // than once is counted only the first time, and cycles end.
        final Map<Object, Long> sizes = new IdentityLongHashMap<Object>();
        if (log == null) {
            return marginalSize(obj, sizes, 0, null);
        } else {
            final StringBuilder out = new StringBuilder();
            final long size = marginalSize(obj, sizes, 0, out);
            try {
                log.write(out.append('\n').toString().getBytes());
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            return size;
        }
    }

    /**
     * @return Map of unique objects and their (deep) sizes
     */
    public Map<Object, Long> deepSizeMap(Object obj) {
        // Each value in the returned map is the deep size recorded when that object was first
        // reached. It covers only the objects first reached through that one.
        final Map<Object, Long> sizes = new IdentityLongHashMap<Object>();
        if (log == null) {
            marginalSize(obj, sizes, 0, null);
        } else {
            final StringBuilder out = new StringBuilder();
            marginalSize(obj, sizes, 0, out);
            try {
                log.write(out.append('\n').toString().getBytes());
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        return sizes;
    }

    protected boolean isIgnored(Object obj) {
        // An object is skipped if the caller listed it or if isKnownFlyweight recognises it as
        // shared.
        if (ignoredObjects.contains(obj) || isKnownFlyweight(obj)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Decides whether obj still needs counting and, when logging, writes its label first. It
     * returns false for null, ignored or already-counted objects.
     */
    private boolean isMarginal(final Object obj, final Map<Object, Long> countedObjects, StringBuilder out) {
        if (obj == null) {
            if (out != null) {
                out.append("NULL");
            }
            return false;
        } else {
            if (out != null) {
                out.append(obj.getClass().getSimpleName()).append('@').append(System.identityHashCode(obj));
            }
        }

        // Ignored or already measured?
        if (isIgnored(obj)) {
            if (out != null) {
                out.append(" (IGNORED)");
            }
            return false;
        }
        if (countedObjects != null) {
            if (countedObjects.containsKey(obj)) {
                if (out != null) {
                    out.append(" (REPEATED)");
                }
                return false;
            } else {
                // Marks the object with a null placeholder before its fields are walked. A cycle
                // back to it is then reported as REPEATED instead of recursing forever.
                // marginalSize later replaces the null with the deep size.
                countedObjects.put(obj, null);
            }
        }
        return true;
    }

    /**
     * level below 0 means shallow: references are only labelled, not sized. level 0 and above
     * means deep, and each nested call adds one to level, which also sets the log indentation.
     */
    private long marginalSize(final Object obj, final Map<Object, Long> countedObjects, final int level, StringBuilder out) {
        if (!isMarginal(obj, countedObjects, out)) {
            return 0;
        }

        final long actualSize = sizeOf(obj);
        // The shallow case without a log needs nothing beyond sizeOf, so it returns before any
        // reflection.
        if (level < 0 && out == null) {
            if (countedObjects != null) {
                countedObjects.put(obj, actualSize);
            }
            return actualSize;
        }
        final List<StringBuilder> fieldLogs = new LinkedList<StringBuilder>();

        // calculate an approximate deep size
        final long headerSize = sizeOfHeader(obj.getClass());
        // calcSize is an estimate built from the header plus the field or element widths. It is
        // only logged, and never affects the returned size.
        long calcSize = headerSize;
        // The deep size starts from the exact shallow size, and each first-seen referenced
        // object's deep size is added to it.
        long deepSize = actualSize;
        if (!obj.getClass().isArray()) {
            // add all instance fields
            final Stack<Class<?>> classes = new Stack<Class<?>>();
            // Pushes the class and then each superclass, so popping visits Object first and the
            // most derived class last. Fields are logged from the root class down.
            for (Class<?> clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                classes.push(clazz);
            }

            while (!classes.isEmpty()) {
                final Class<?> clazz = classes.pop();
                for (Field field : clazz.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        final long fsize = sizeOfField(field.getType());
                        Object fVal = null;
                        try {
                            fVal = field.get(obj);
                        } catch (IllegalArgumentException e) {
                            throw new RuntimeException(e);
                        } catch (IllegalAccessException e) {
                            throw new RuntimeException(e);
                        }
                        calcSize += fsize;
                        StringBuilder elemLog = null;
                        if (out != null) {
                            elemLog = new StringBuilder(field.getType().getSimpleName());
                            elemLog.append(" (+").append(fsize).append(") ");
                            elemLog.append(clazz.getSimpleName()).append('.').append(field.getName()).append(" = ");
                            fieldLogs.add(elemLog);
                        }
                        // Synthetic fields still count toward calcSize, but the objects they
                        // reference are never followed or counted.
                        if (field.isSynthetic()) {
                            if (elemLog != null) {
                                elemLog.append(fVal).append(" (SYNTHETIC)");
                            }
                        } else if (field.getType().isPrimitive()) {
                            if (elemLog != null) {
                                elemLog.append(fVal);
                            }
                        } else {
                            if (level < 0) {
                                // In shallow mode the referenced object is only labelled in the
                                // log. When size() passes a null count map, it is not recorded
                                // either.
                                isMarginal(fVal, countedObjects, elemLog);
                            } else {
                                // it's a reference type
                                final long fieldDeepSize = marginalSize(fVal, countedObjects, level + 1, elemLog);
                                deepSize += fieldDeepSize;
                            }
                        }
                    }
                }
            }
        } else {
            // add all elements
            final Class<?> elemClass = obj.getClass().getComponentType();
            final int len = Array.getLength(obj);
            final long fsize = sizeOfField(elemClass);
            // For example, an Object[8] with 4-byte slots adds 8 * 4 = 32 bytes to the estimate.
            calcSize += len * fsize;
            if (!elemClass.isPrimitive()) {
                // it's a reference type - walk references
                for (int i = 0; i < len; ++i) {
                    StringBuilder elemLog = null;
                    if (out != null) {
                        elemLog = new StringBuilder(elemClass.getSimpleName());
                        elemLog.append(" (+").append(fsize).append(") ").append('[').append(i).append(']').append(" = ");
                        fieldLogs.add(elemLog);
                    }

                    final Object elem = Array.get(obj, i);
                    if (level < 0) {
                        // Array elements follow the same shallow and deep rules as reference
                        // fields. Repeated elements, such as one object stored three times, are
                        // counted only once in deep mode.
                        isMarginal(elem, countedObjects, elemLog);
                    } else {
                        // it's a reference type
                        final long elemDeepSize = marginalSize(elem, countedObjects, level + 1, elemLog);
                        deepSize += elemDeepSize;
                    }
                }
            } else {
                // it's a primitive type, nothing interesting to log
                if (out != null) {
                    StringBuilder elemLog = new StringBuilder(elemClass.getSimpleName());
                    elemLog.append(" (+").append(fsize).append('x').append(len).append(')');
                    fieldLogs.add(elemLog);
                }
            }
        }

        if (out != null) {
            out.append(" (+");
            out.append(headerSize);
            out.append(", cs=").append(calcSize);
            out.append(", s=").append(actualSize);
            // The deep size is shown only for deep traversals. In shallow mode deepSize never
            // grows past the object's own size.
            if (level >= 0) {
                out.append(", ds=").append(deepSize);
            }
            out.append(')');
            for (StringBuilder fieldLog : fieldLogs) {
                out.append('\n');
                // Writes level + 1 indent markers, or one marker in shallow mode. For example,
                // fields of a level-1 object get two "  . " prefixes. Child logs are nested inside
                // the parent's field line, so they print below it at a deeper indent.
                for (int l = level < 0 ? 0 : level; l >= 0; --l) {
                    out.append("  . ");
                }
                out.append(fieldLog);
            }
        }

        if (countedObjects != null) {
            // Replaces the placeholder that isMarginal stored with the final deep size.
            // deepSizeMap returns this value.
            countedObjects.put(obj, deepSize);
        }

        return deepSize;
    }

    public static class UnitTest {

        @Test
        public void test() {
            final Object e = new Object();
            // e appears three times to show repeated references counted once. new Long(6) is
            // always a separate instance, while 6l is boxed the way isKnownFlyweight probes and is
            // ignored if that probe recorded it.
            Object o = new Object[]{e, e, e, "Foo", "", new Long(6), 6l, new TEST2()};

            SizeOf sizeof = new SizeOf();
            sizeof.log = System.out;
            // Ignores the objects held in static fields of TEST2 and TEST, both fields named z.
            // The int p is skipped because it is primitive.
            sizeof.ignoredObjects.addAll(getStaticObjects(TEST2.class));

            System.out.println(sizeof.ignoredObjects);

            System.out.println(o);
            // The shallow size measures only the array itself. Its elements are just labelled in
            // the log.
            System.out.println("size = " + sizeof.size(o));
            // The deep size runs on the same object, but with a new count map, so nothing counted
            // in the shallow call carries over.
            System.out.println("deepsize = " + sizeof.deepSize(o));
        }

        private static class TEST {

            Object x;
            static Object z = new Object();
            static int p = 0;
        }

        /**
         * Its fields x and y are inherited and declared, so they appear in the log in that order
         * after the Object-first walk. TEST2 also declares its own static z, which hides the one
         * in TEST.
         */
        private static class TEST2 extends TEST {

            Object y;

            private TEST2() {
            }
            static Object z = new Object();
        }
    }
}
