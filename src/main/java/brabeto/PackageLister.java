package brabeto;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Prints the package names under a fixed source root by walking its directories breadth-first.
 */
public class PackageLister
{
private static PackageLister ourInstance = new PackageLister();

public static PackageLister getInstance ()
{
return ourInstance;
} // getInstance()


private PackageLister()
{
}

public void list () throws IOException
{
Path root = Paths.get("d:\\Documents\\user\\Todo\\BrabeTo\\src");
ArrayList <String> pkgs = new ArrayList();
ArrayList <Path> dirs = new ArrayList();

dirs.add(root);
while(!dirs.isEmpty())
{
        try (DirectoryStream<Path> dstream = Files.newDirectoryStream(dirs.remove(0)))
        {
        for(Path p : dstream)
        {
                 File f = p.toFile();

                 if(f.isDirectory())
                 {
                         dirs.add(p);
                         // Strips the root prefix and the leading separator, so root\arefx\bend
                         // becomes brabeto\bend.
                         pkgs.add(p.toString().replace(root.toString(), "").substring(1));
                 }
         } // for
 } // try
} // while

String[] arPkg = new String [0];
arPkg = pkgs.toArray(arPkg);
Arrays.sort(arPkg);
for(String p : arPkg)
{
        // Sorting happens before this replacement, so the order follows the backslash form. For
        // example, brabeto\bend\misc prints as brabeto.bend.misc.
        p=p.replace("\\", ".");
        Apt.w("% ", p);
}
}
} // brabeto.PackageLister
