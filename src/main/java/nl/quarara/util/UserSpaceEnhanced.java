/*
 * Creates an IBM i user space in the given library when constructed. It keeps the short name and
 * library to build the 20-character qualified name that user space APIs take.
 */
package nl.quarara.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.UserSpace;

public class UserSpaceEnhanced extends UserSpace {
    private static final long serialVersionUID = 1L;
    private String spaceName = null;
    private String libraryName = null;
  public UserSpaceEnhanced(AS400 as, String name, String library) throws Exception {
    super(as, new StringBuffer("/QSYS.LIB/").append(library).append(".LIB/").append(name).append(".USRSPC").toString());
    spaceName = name;
    libraryName = library;
    setMustUseProgramCall(true);
    // Replaces any existing object with a 1-byte space filled with 0x00 and public authority *ALL.
    create(1, true, " ", (byte)0x00, "JAVA BAPI connection", "*ALL");
  }

    public String  getNameForAS400UserSpaceApi() {
        StringBuffer pathName = new StringBuffer("                    ");
        pathName.insert(0, spaceName);
        // The name fills positions 0-9 and the library 10-19 when each has at most 10 characters,
        // so ABC and LIB give "ABC       LIB       "; setLength cuts the padding pushed past 20.
        pathName.insert(10, libraryName);
        pathName.setLength(20);
        return pathName.toString();
    }

    public String getName() {
        return spaceName;
    }

    public String getLibrary() {
        return libraryName;
    }
}
