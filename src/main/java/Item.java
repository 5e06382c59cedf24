import java.io.DataInput;
import java.io.IOException;

/**
 * Item
 * Base for objects that are ordered by id and then by kind.
 */
public abstract class Item
{

    /**
     * Method signature for getId.
     * Returns a number that identifies the object.
     *
     * @return integer number identifying the object.
     */
    public abstract int getId();

    /**
     * Method signature for getKind.
     * Returns what kind of object it represents.
     *
     * @return number identifying the kind of object.
     */
    public abstract byte getKind();


    /**
     * Method signature for readFrom.
     * Reads the item from the given input.
     *
     * @param dis      the input to read from.
     * @param parentId the id of the parent item.
     */
    public abstract int readFrom(DataInput dis, int parentId) throws IOException;


    /**
     * The object comparator: orders by id, then by kind.
     */
    public final int compareTo(Object obj) {
        int value;

        // Subtraction orders correctly only while the difference of the two ids fits in an int.
        // obj must be an Item.
        value = getId() - ((Item) obj).getId();
        // Kinds decide only for equal ids. As bytes, their difference cannot overflow.
        return (value == 0) ? getKind() - ((Item) obj).getKind() : value;
    }
}
