/*
 * Single-letter file status codes compared against manifest entries; Analyzer skips unchanged and
 * deleted.
 */
package analyzer;

class GitFileInfo {
    public static String modified = "M";
    public static String copyEdit = "C";
    public static String renameEdit = "R";
    public static String added = "A";
    public static String deleted = "D";
    public static String unmerged = "U";
    public static String unchanged = "N";
}
