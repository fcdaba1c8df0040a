package com.pelsavio.pixiebob.source.util;

/**JsonScope is tool for json scope.
 * 
 * 
 *
 */

class JsonScope {

    /**
     * No object or array has been started yet.
     */
    public static final int EMPTY_DOCUMENT = 0;

    /**
     * An array with no elements requires no separators or newlines before it is
     * closed.
     */
    public static final int EMPTY_ARRAY = 1;

    /**
     * An object with no name/value pairs requires no separators or newlines
     * before it is closed.
     */
    public static final int EMPTY_OBJECT = 2;

    /**
     * A array with at least one value requires a separator before the next
     * value.
     */
    public static final int NONEMPTY_ARRAY = 3;

    /**
     * A object whose most recent element is a key. The next element must be a
     * value.
     */
    public static final int DANGLING_NAME = 4;

    /**
     * A object with at least one name/value pair requires a separator before
     * the next element.
     */
    public static final int NONEMPTY_OBJECT = 5;

    /**
     * The values 0 to 7 are plain, distinct int codes. The class is package-private, so only code
     * in this package uses them.
     */
    public static final int NONEMPTY_DOCUMENT = 6;
    public static final int CLOSED = 7;
}
