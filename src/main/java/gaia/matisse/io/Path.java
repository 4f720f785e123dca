package gaia.matisse.io;

public class Path {
	public static String relativeOf(String dir, String file) { 
	    String rel = "";
	    String sep = System.getProperty("file.separator");
	    int i = 0;
	    
	    // Outside dir, i-2 is the common prefix length; each separator left in dir adds one "..":
	    // "/a/b" and "/a/c/x" give "../c/x".
	    if (file.startsWith(dir)) {
	    	rel = file.substring(dir.length(), file.length());
	    	// A path inside dir is relative: "/data" and "/data/spectra" give "spectra".
	    	if (rel.startsWith(sep)) rel = rel.substring(1);
	    } else {
	    	// find the length of the common prefix
	    	while(file.startsWith(dir.substring(0, i++)));
	    	dir = dir.substring(i-2, dir.length());
	    	if (sep.equals("/")) dir = dir.replaceAll("[^/]", "").replace(sep, "..".concat(sep)).concat("..").concat(sep);
	    	else if (sep.equals("\\")) dir = dir.replaceAll("[^\\\\]", "").replace(sep, "..".concat(sep)).concat("..").concat(sep);

	    	rel = dir.concat(file.substring(i-2, file.length()));
	    }
	    return rel;
	}
}
