package com.mirirel.rule;

import com.mirirel.db.Database;
import com.mirirel.db.DatabaseException;
import com.mirirel.db.DatabaseQuery;
import com.mirirel.db.VirtualDirectory;

/**
 * Gets the real path of a virtual directory.
 * <p>This method parses the virtual directory sub paths until it finds one that is defined in the database.
 * It appends all the remaining sub paths to the real path so that it is as deep as needed.
 * <p>Example, from the following virtual directories in the database:
 * <ul>
 * <li>/publications/projects/2007/</li>
 * <li>/publications/projects/</li>
 * <li>/publications/</li>
 * </ul>
 * and from the virtual path <em>/publications/projects/2006/february/intro</em>
 * The closest sub path found is:
 * /publications/projects/
 * <p>The real path would then be the real path of /publications/projects/ followed by
 * 2006/february/intro/
 */
public final class VirtualDirectoryRule {
	
	private VirtualDirectoryRule() {
	}
	
	public static String getRealPath(Database db, String path) throws DatabaseException {

		String real_path = null;
		VirtualDirectory vdir = null;
		
		// All lookups use the lowercased path; the appended tail keeps its original case.
		String p = path.toLowerCase();

		// Is this sub/directory in the database?
		vdir = DatabaseQuery.getVirtualDirectoryByPath(db, p+'/');
		if (vdir != null) {
			return vdir.getRealPath();
		}
		
		int len = p.length();
		int i = p.lastIndexOf('/');
		
		if (i != -1) {
			
			String subpath = p.substring(0, i+1);
			String endpath = path.substring(i + 1);
			while (subpath != null) {
				vdir = DatabaseQuery.getVirtualDirectoryByPath(db, subpath);
				if (vdir != null) {
					return vdir.getRealPath()+endpath+'/';
				}
				// Searching from length-3 skips the trailing slash, so the next slash found
				// belongs to the parent. For example, "/a/b/" becomes "/a/", then "/", then the
				// loop stops.
				i = subpath.lastIndexOf('/', subpath.length()-3);
				if (i != -1) {
					subpath = subpath.substring(0, i+1);
					// For p "/a/b/c", the first endpath is "c" and the next is "b/c".
					endpath = path.substring(i + 1);
				} else {
					subpath = null;
				}
			}

		}
		
		// The result is null when no ancestor matches or the path contains no slash.
		return real_path;
		
	}

}
