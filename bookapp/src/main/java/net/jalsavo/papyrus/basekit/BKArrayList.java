/*
 * Static helpers around ArrayList: they load and save a list with Java serialization, build
 * sorted, reversed, shuffled or filtered copies, read typed elements by index, and remove elements
 * by range or by index set. The sorting, reversing, shuffling and filtering helpers return new
 * lists. The removeObjects* helpers, removeLastObject, setObjectForCount and addObjectForCount
 * change the list passed in. The file loader and the typed index getters return an empty list,
 * null or BaseKit.NotFound for missing or mistyped values, but an index out of range still throws
 * from ArrayList.get.
 */
package net.jalsavo.papyrus.basekit;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

public class BKArrayList {
    /**
     * One shared empty list, returned by safeArray for null input and copied by copyArray for null
     * input.
     */
    public static final ArrayList<?> EMPTY = new ArrayList();

    public static <T> ArrayList<T> getArrayWithContentsOfFile(String filePath) {
        ArrayList<T> array = null;
        try {
            FileInputStream fi = new FileInputStream(filePath);
            try {
                ObjectInputStream oi = new ObjectInputStream(fi);
                // If the file holds something other than an ArrayList, the cast throws and the
                // catch below turns that into an empty list; element types are not checked here.
                array = (ArrayList<T>) oi.readObject();
                oi.close();
            } finally {
                fi.close();
            }
            if (array != null) {
                return array;
            }
        } catch (Exception e) {
            // SKIP
        }
        // Every failure, such as a missing file, an unreadable stream or the wrong class, gives a
        // new empty list, so callers cannot tell a missing file from a saved empty list.
        return new ArrayList<T>();
    }

    public static boolean writeArrayToFile(ArrayList<?> array, String filePath) {
        try {
            // Parent directories are created only when the target file does not exist yet, so
            // FileOutputStream can create the file inside a new directory.
            if (BKFileManager.fileExistsAtPath(filePath) == false) {
                String directoryPath = BKString.getStringByDeletingLastPathComponent(filePath);
                BKFileManager.createDirectoryAtPath(directoryPath, true);
            }
            FileOutputStream fo = new FileOutputStream(filePath);
            try {
                ObjectOutputStream oo = new ObjectOutputStream(fo);
                oo.writeObject(array);
                oo.flush();
                oo.close();
            } finally {
                fo.close();
            }
            return true;
        } catch (Exception e) {
            // SKIP
        }
        // Any exception, including one from a non-serializable element, is reported as false.
        return false;
    }

    public static <T> ArrayList<T> getReversedArray(Collection<T> collection) {
        ArrayList<T> array = new ArrayList<T>(collection);
        Collections.reverse(array);
        return array;
    }

    public static <T> ArrayList<T> getSortedArray(Collection<T> collection) {
        ArrayList<T> array = new ArrayList<T>(collection);
        // Collections.sort is stable, so elements of other types, which compare as 0, keep their
        // original relative order.
        Collections.sort(array, new Comparator<T>() {
            public int compare(T obj1, T obj2) {
                // The first argument's type picks the comparison, Integer by value and String
                // through BKString.compareTo; obj2 is cast to the same type, so the elements must
                // all share one type.
                if(obj1 instanceof Integer) {
                    return ((Integer)obj1).compareTo((Integer)obj2);
                } else if(obj1 instanceof String) {
                    return BKString.compareTo((String)obj1, (String)obj2);
                }
                // Other types compare as equal
                return 0;
            }
        });
        return array;
    }

    public static <T> ArrayList<T> getSortedArray(Collection<T> collection, Comparator<T> comparator) {
        ArrayList<T> array = new ArrayList<T>(collection);
        Collections.sort(array, comparator);
        return array;
    }

    public static <T> ArrayList<T> getReverseSortedArray(Collection<T> collection) {
        ArrayList<T> array = new ArrayList<T>(collection);
        Collections.sort(array, new Comparator<T>() {
            public int compare(T obj1, T obj2) {
                if(obj1 instanceof Integer) {
                    // The arguments are swapped compared with getSortedArray, which gives
                    // descending order: [3,1,2] becomes [3,2,1].
                    return ((Integer)obj2).compareTo((Integer)obj1);
                } else if(obj1 instanceof String) {
                    return BKString.compareTo((String)obj2, (String)obj1);
                }
                // Other types compare as equal
                return 0;
            }
        });
        return array;
    }

    public static <T> ArrayList<T> getArrayBySortingRandomly(Collection<T> collection) {
        ArrayList<T> array = new ArrayList<T>(collection);
        // Seeded from System.nanoTime, so each call gives a new order.
        Collections.shuffle(array, new Random(System.nanoTime()));
        return array;
    }

    public static <T> ArrayList<T> getArrayByRemovingObjectsInArray(Collection<T> array1, Collection<T> array2) {
        ArrayList<T> array = new ArrayList<T>(array1);
        // removeAll uses equals and drops every occurrence: [a,b,a,c] minus [a] leaves [b,c].
        array.removeAll(array2);
        return array;
    }

    public static <T> ArrayList<T> getArrayInstanceOf(ArrayList<?> array, Class klass) {
        ArrayList<T> newArray = new ArrayList<T>();
        for(Object object : array) {
            // Keeps elements whose runtime class is klass or a subtype of it; elements must be
            // non-null, since getClass is called on each one.
            if(klass.isAssignableFrom(object.getClass())) {
                newArray.add((T)object);
            }
        }
        return newArray;
    }

    public static boolean hasInstanceOf(ArrayList<?> array, Class klass) {
        for(Object object : array) {
            if(klass.isAssignableFrom(object.getClass())) {
                return true;
            }
        }
        return false;
    }

    public static <T> Object getObjectAtIndex(ArrayList<?> array, int index) {
        if(array != null) {
            // A null list gives null, but an index out of range still throws
            // IndexOutOfBoundsException.
            return array.get(index);
        }
        return null;
    }

    public static <T> int getIndexOfObject(ArrayList<?> array, T object) {
        if(array != null) {
            int index = array.indexOf(object);
            if(index >= 0) {
                return index;
            }
        }
        // Not found
        return BaseKit.NotFound;
    }

    public static <T> int getIndexOfObjectForSortedArray(ArrayList<T> array, T object, Comparator<T> comparator) {
        int index = Collections.binarySearch(array, object, comparator);
        if (index < 0) { // NOT_FOUND
            // When the object is absent, binarySearch returns -(insertion point) - 1, and ~ turns
            // that back into the insertion point: searching for 4 in [1,3,5] gives -3, and ~(-3)
            // is 2. The result is a position to insert at, not a sign that the object is present,
            // and it holds only if the list is sorted by the same comparator.
            index = ~index;
        }
        return index;
    }

    public static <T> HashMap<String, T> getDictionaryAtIndex(ArrayList<?> array, int index) {
        Object value = getObjectAtIndex(array, index);
        // A value that is not a map gives null; key and value types are not checked.
        return value instanceof HashMap ? (HashMap<String, T>)value : null;
    }

    public static <T> ArrayList<T> getArrayAtIndex(ArrayList<?> array, int index) {
        Object value = getObjectAtIndex(array, index);
        return (ArrayList<T>) (value instanceof ArrayList ? value : null);
    }

    // Useful when retrieve a string from a stringArray
    public static String getStringAtIndex(ArrayList<?> array, int index) {
        Object value = getObjectAtIndex(array, index);
        return (String) (value instanceof String ? value : null);
    }

    public static Number getNumberAtIndex(ArrayList<?> array, int index) {
        Object value = getObjectAtIndex(array, index);
        return (Number) (value instanceof Number ? value : null);
    }

    public static <T> ArrayList<T> getObjectsAtIndexes(ArrayList<?> array, IndexSet indexSet) {
        ArrayList<T> elementArray = new ArrayList<T>();
        for(int index : indexSet) {
            // Elements come in the IndexSet's iteration order, and any index out of range throws.
            T element = (T)array.get(index);
            elementArray.add(element);
        }
        return elementArray;
    }

    public static void removeObjectsInRange(ArrayList<?> array, Range range) {
        // Removing from the highest index down to location means no index still waiting to be
        // removed gets shifted.
        for(int index=(int)range.getMax()-1;index>=range.location;index--) {
            array.remove(index);
        }
    }

    public static void removeObjectsAtIndexes(ArrayList<?> array, IndexSet indexSet) {
        // Descending order means each removal shifts only positions already handled; removing
        // {1,3} from [a,b,c,d] drops d, then b, which leaves [a,c]. index is an int, so
        // ArrayList.remove(int) removes by position, not by value.
        ArrayList<Integer> indexes = getReverseSortedArray(indexSet); // Reverse
        for(int index : indexes) {
            array.remove(index);
        }
    }

    public static <T> T getLastObject(ArrayList<?> array) {
        if(array.size() > 0) {
            return (T)array.get(array.size() - 1);
        }
        return null;
    }

    public static void removeLastObject(ArrayList<?> array) {
        if(array.size() > 0) {
            array.remove(array.size() - 1);
        }
    }

    public static <T> void setObjectForCount(ArrayList<T> array, T object, int count) {
        // The list is cleared first, so it ends with exactly count references to the same object;
        // a count of 0 or less leaves it empty.
        array.clear();
        for(int i=0;i<count;i++) {
            array.add(object);
        }
    }

    public static <T> void addObjectForCount(ArrayList<T> array, T object, int count) {
        for(int i=0;i<count;i++) {
            array.add(object);
        }
    }

    public static <T> ArrayList<T> getArrayWithObjects(T ...objects) {
        return new ArrayList<T>(Arrays.asList(objects));
    }

    public static <T> ArrayList<T> getArrayWithCollection(Collection<T> collection) {
        ArrayList<T> array = new ArrayList<T>(collection);
        return array;
    }

    public static <T> ArrayList<T> getArrayWithObjectForCount(T object, int count) {
        // The capacity hint is count, so a negative count makes the ArrayList constructor throw
        // IllegalArgumentException.
        ArrayList<T> array = new ArrayList<T>(count);
        setObjectForCount(array, object, count);
        return array;
    }

    public static <T> ArrayList<T> safeArray(Collection<T> collection) {
        // Callers index and assign the result as a list; any other collection is copied into one.
        ArrayList<T> _collection = collection==null?(ArrayList<T>)EMPTY:
            (collection instanceof ArrayList ? (ArrayList<T>)collection : new ArrayList<T>(collection));
        // A null collection gives the shared EMPTY list, and an ArrayList comes back as is rather
        // than copied.
        return _collection;
    }

    public static <T> Collection<T> copyArray(Collection<T> collection) {
        Collection<T> _collection = collection==null?(Collection<T>)EMPTY:collection;
        // Unlike safeArray, this always returns a new ArrayList, even for null input.
        return new ArrayList<T>(_collection);
    }
}
