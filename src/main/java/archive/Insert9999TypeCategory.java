/*
 * Declares an empty public class in the archive package.
 */
package archive;

public class Insert9999TypeCategory {
}
