/*
 * Diagnostic routines that print directory and file paths used for restore. Three of them first
 * read every id from the dirs and/or files tables over a direct H2 JDBC connection and close it,
 * then open the database through the shared SQLines and resolve each id through Apt. The ids are
 * held in memory between the two phases. The other routines take a directory id and walk its
 * subdirectories directly. Failures each method catches are logged at SEVERE and the method
 * returns normally.
 */
package drameto;

import brabeto.Apt;
import brabeto.AptFile;
import brabeto.BoatException;
import brabeto.Directory;
import brabeto.FileLoc;
import brabeto.Flags;
import brabeto.ResultWrapper;
import brabeto.SQLines;
import brabeto.Settings;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TestP1 {
    /**
     * Both fields come from Apt.getInst() at construction; each test method opens sql itself
     * before any path lookup.
     */
    Apt _mainf = Apt.getInst();
    SQLines sql = Apt.getInst().sql;
    
    public void testGetRestorePaths(Settings s) {
        try {
        ArrayList<Long> dirs = new ArrayList<>();
        ArrayList<Long> files = new ArrayList<>();
        
        // IFEXISTS=TRUE makes the connection fail instead of creating an empty database when the
        // catalog is missing; trace level 1 prints errors to stdout and file tracing is off.
        try(Connection con = DriverManager.getConnection("jdbc:h2:" + s.h2Catalog 
                + ";IFEXISTS=TRUE;TRACE_LEVEL_SYSTEM_OUT=1;TRACE_LEVEL_FILE=0;", "sa", "");) {
            
                // Two result sets stay open on the same connection; both are read fully into lists
                // before the resources close.
                try (PreparedStatement stm1 = con.prepareStatement("select id from dirs");
                        ResultSet rs1 = stm1.executeQuery();
                        
                        PreparedStatement stm2 = con.prepareStatement("select id from files");
                        ResultSet rs2 = stm2.executeQuery();) {

                    while (rs1.next()) {
                        dirs.add(rs1.getLong("id"));
                    }
                    
                    while (rs2.next()) {
                        files.add(rs2.getLong("id"));
                    }
                }
        }

        // Runs only after the direct connection has closed, so the id lists are the sole link
        // between the two phases.
        sql.openDB();
        
        // ======= dirs
        
        for (Long id : dirs) {
            // Each dir id is resolved to its restore destination and printed; dirs come first,
            // then a marker line, then files.
            Path p = _mainf.getDirPathForRestore(id);
            Apt.w(p);
        }
        
        // ======= files
        
        Apt.w("= [FILE] ================");
        
        for (Long id : files) {
            Path p = _mainf.getFilePathForRestore(id);
            Apt.w(p);
        }
        
        
        } catch (Exception ex) {
            Logger.getLogger(TestP1.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    
    /**
     * Same two-phase pattern as testGetRestorePaths, but for dirs only, printing each path from
     * getDirPath rather than its restore path.
     */
    public void testGetAllDirs(Settings s) {
        try {
            ArrayList<Long> dirs = new ArrayList<>();

            try (Connection con = DriverManager.getConnection("jdbc:h2:" + s.h2Catalog
                    + ";IFEXISTS=TRUE;TRACE_LEVEL_SYSTEM_OUT=1;TRACE_LEVEL_FILE=0;", "sa", "");
                 PreparedStatement stm1 = con.prepareStatement("select id from dirs");
                 ResultSet rs1 = stm1.executeQuery();) {
                while (rs1.next()) {
                    dirs.add(rs1.getLong("id"));
                }
            }

            sql.openDB();
            for (Long id : dirs) {
                Path p = _mainf.getDirPath(id);
                Apt.w(p);
            }
        } catch (Exception ex) {
            Logger.getLogger(TestP1.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public void one() {
        
    }

    public void testGetRestorePathsHalted(Settings s) {
        try {
            ArrayList<Long> dirs = new ArrayList<>();

            try (Connection con = DriverManager.getConnection("jdbc:h2:" + s.h2Catalog
                    + ";IFEXISTS=TRUE;TRACE_LEVEL_SYSTEM_OUT=1;TRACE_LEVEL_FILE=0;", "sa", "");) {

                try (PreparedStatement stm1 = con.prepareStatement("select id from dirs");
                     ResultSet rs1 = stm1.executeQuery();) {

                    while (rs1.next()) {
                        dirs.add(rs1.getLong("id"));
                    }
                }
            }

            sql.openDB();

            // ======= dirs

            for (Long id : dirs) {
                
                Directory dir = sql.getDir(id);
                Apt.w("||| Dir ---> ", dir.toString());
                ArrayList<Directory> adirs = _mainf.getAllDirs(id);
                // The directory itself is appended after everything getAllDirs returns, so its own
                // files are printed last.
                adirs.add(dir);

                for (Directory d : adirs) {
                    ResultWrapper rw = null;
                    // getChildrenFiles is called again with its previous result until it returns
                    // null, passing the top-level and selected flags; each result's obj is cast to
                    // a list of AptFile.
                    while ((rw = _mainf.sql.getChildrenFiles(rw, d.id, Flags.FILE_TOP_LEVEL, Flags.FILE_SELECTED)) != null) {
                        for (AptFile f : (ArrayList<AptFile>) rw.obj) {
                            // Every file's restore path is computed against the outer dir id, not
                            // against d, the directory that holds it.
                            Path p = _mainf.getFilePathForRestoreHalted(f.id, id);
                            Apt.w(f.toString(), " ", p.toString());
                        }
                    }
                }

                Apt.w("\n\n");
            }
            
        } catch (Exception ex) {
            Logger.getLogger(TestP1.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Prints every directory getAllDirs returns for id; the three catch blocks log identically.
     */
    public void getAllDirs(long id) {
        try {
            sql.openDB();
            for (Directory d : _mainf.getAllDirs(id)) {
                Apt.w(d.toString());
            }
        } catch (SQLException ex) {
            Logger.getLogger(TestP1.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(TestP1.class.getName()).log(Level.SEVERE, null, ex);
        } catch (BoatException ex) {
            Logger.getLogger(TestP1.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void tryRestore(long id) {
        try {
            sql.openDB();
            for (Directory d : _mainf.getAllDirs(id)) {
                
                ResultWrapper rw = null;
                
                // Same repeated-call pattern as in testGetRestorePathsHalted, but with no flags
                // passed.
                while ((rw = sql.getAllChildrenFiles(rw, d.id)) != null) {
                    for (AptFile f : (ArrayList<AptFile>) rw.obj) {
                        FileLoc newest = sql.getLatestVersion(f.id);

                        // Maps the latest version's backup dir to a path string; src joins it with
                        // that version's stored name.
                        String rel = _mainf.resolveBackupDir(newest.dir);
                        Path src = Paths.get(rel, newest.name);
                        
                        // Only files whose backup dir resolves to a non-empty string are printed,
                        // as source followed by restore target; the rest are skipped without
                        // output.
                        if(rel.length()>0) {
                            Path p = _mainf.getFilePathForRestoreHalted(f.id, id);
                            Apt.w(":: ", src, " > ", p);
                        }

                    }
                }
                
            }
        } catch (SQLException ex) {
            Logger.getLogger(TestP1.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(TestP1.class.getName()).log(Level.SEVERE, null, ex);
        } catch (BoatException ex) {
            Logger.getLogger(TestP1.class.getName()).log(Level.SEVERE, null, ex);
        }
    }


}
