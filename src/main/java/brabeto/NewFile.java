package brabeto;

public class NewFile
{
public Long id = null;	// Id of the new file.
public Long dir = null;	// Id of the directory where the new file resides.
public String location = null;	// Full path of where the file resides.
public String hash = null;
public Long origId = null;

public NewFile()
{
}

@Override
public String toString()
{
return id + " / " + dir + " / " + location;				
}
} // brabeto.NewFile
