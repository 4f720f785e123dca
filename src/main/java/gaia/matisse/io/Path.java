package gaia.matisse.io;

public class Path {
	public static String relativeOf(String dir, String file) { 
	    String rel = "";
	    String sep = System.getProperty("file.separator");
	    int i = 0;
	    
	    // Outside dir, the common part ends at its last separator; each separator left in dir adds
	    // one "..": "/a/b" and "/a/c/x" give "../c/x", "/a/bx" and "/a/by/f" give "../by/f".
	    // Inside dir means below one of its separators: "/a/b" holds "/a/b/c" but not "/a/bc".
	    if (file.equals(dir) || file.startsWith(dir.endsWith(sep) ? dir : dir.concat(sep))) {
	    	rel = file.substring(dir.length(), file.length());
	    	// A path inside dir is relative: "/data" and "/data/spectra" give "spectra".
	    	if (rel.startsWith(sep)) rel = rel.substring(1);
	    } else {
	    	// find the length of the common prefix
	    	while(i <= dir.length() && file.startsWith(dir.substring(0, i++)));
	    	int common = dir.substring(0, i-2).lastIndexOf(sep) + 1;
	    	dir = dir.substring(common, dir.length());
	    	if (sep.equals("/")) dir = dir.replaceAll("[^/]", "").replace(sep, "..".concat(sep)).concat("..").concat(sep);
	    	else if (sep.equals("\\")) dir = dir.replaceAll("[^\\\\]", "").replace(sep, "..".concat(sep)).concat("..").concat(sep);

	    	rel = dir.concat(file.substring(common, file.length()));
	    }
	    return rel;
	}
}
