package nl.quarara.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.SignonEvent;
import com.ibm.as400.access.SignonHandlerAdapter;

import java.beans.PropertyVetoException;
import java.util.Vector;

/**
 * this class enhances the IBM AS400 class. this is done to have some extra (easy to use) extra features. Currently it
 * helds a collection of usperspaces to enable the developer of other classes to reuse there own userspace's. Normally a
 * userspace can only be used by one thread at a time. When the Userspaces are stored in one central place the classes
 * itself don't have to retain the userspace.
 */
public class AS400Enhanced extends AS400 {
	private static final long serialVersionUID = 8634764526722408145L;
	private Vector userSpaceCollection = new Vector();
	private int nameCounter = 0;
	/**
	 * Time in ms when the connection was last returned to the pool; 0 until the first return.
	 */
	private long startIdleTime = 0;
	private byte[] initSpace = null;
	
	/**
	 * Set by the signon handler when the server warns that the password will expire; stays 0 until
	 * then.
	 */
	private int daysUntilExpiration;
	private MySignonHandler signonHandler = new MySignonHandler(this);
	
	public AS400Enhanced(
		java.lang.String systemName,
		java.lang.String userProfile,
		java.lang.String passWord) {
		super(systemName, userProfile, passWord);
		initialize();
	}

	public AS400Enhanced() {
		initialize();
	}

	/**
	 * With no GUI, the toolbox cannot open sign-on or error prompt windows that nobody would see
	 * on a server.
	 */
	private void initialize() {
		try {

			// Set the primary GUI flag.
			setGuiAvailable(false);
		} catch (PropertyVetoException pve) {
			System.err.print(
				"ERROR: AS400 connection cannot set GUIAvailable to false!! "
					+ "This might cause problems due to (error)prompt windows "
					+ "that are not mionitored on consoles!");
			pve.printStackTrace();
		}
		setSignonHandler(signonHandler);
	}

	/**
	 * Hands out a pooled user space cleared to zeros, or creates a new one when none can be
	 * reused.
	 */
	public synchronized UserSpaceEnhanced getUserSpace() {
		UserSpaceEnhanced space = null;
		if (userSpaceCollection.isEmpty() == true) {
			space = createNewUserSpace();
		} else {
			space = getPooledUserSpace();
			if (space == null) {
				space = createNewUserSpace();
			}
		}
		return space;
	}

	private synchronized UserSpaceEnhanced createNewUserSpace() {
		UserSpaceEnhanced space = null;
		// Names are IBS0, IBS1 and so on in QTEMP, unique per connection; this method returns null
		// if creation fails.
		String spaceName =
			new StringBuffer("IBS").append(nameCounter++).toString();
		String libraryName = "QTEMP";
		try {
			space = new UserSpaceEnhanced(this, spaceName, libraryName);
			space.setAutoExtendible(true);
		} catch (Exception e) {
			System
				.out
				.println(
					new StringBuffer("AS400Enhanced::getUserSpace- ").append(
						"Error while creating UserSpace. Error=").append(
						e.getMessage()).toString());
		}
		return space;
	}

	private synchronized UserSpaceEnhanced getPooledUserSpace() {
		UserSpaceEnhanced space = null;
		while ((userSpaceCollection.size() > 0) && (space == null)) {
			space = (UserSpaceEnhanced) userSpaceCollection.firstElement();
			userSpaceCollection.removeElementAt(0);
			try {
				// The zero buffer is sized from the first space cleared and then kept for all
				// later ones; a space that fails to clear is dropped.
				if (initSpace == null)
					initSpace = new byte[space.getLength()];
				space.write(initSpace, 0);

			} catch (Exception e) {
				space = null;
			}
		}
		return space;
	}

	public synchronized void returnUserSpace(UserSpaceEnhanced us) {
		try {
			// Shrinks the space to length 1 before pooling it; on failure the space is pooled
			// anyway.
			us.setLength(1);
		} catch (Exception e) {
			System
				.out
				.println(
					new StringBuffer("AS400Enhanced::returnUserSpace- ").append(
						"Error while setting UserSpace aatribute ").append(
						"Autoextendible. Error=").append(e.getMessage()).toString());
		}
		userSpaceCollection.addElement(us);
	}
	/**
	 * Returns the startIdleTime.
	 * @return long
	 */
	public long getStartIdleTime() {
		return startIdleTime;
	}

	/**
	 * Sets the startIdleTime.
	 * @param startIdleTime The startIdleTime to set
	 */
	public void setStartIdleTime(long startIdleTime) {
		this.startIdleTime = startIdleTime;
	}
	
	public int getDaysUntilExpiration() {
		return daysUntilExpiration;
	}
	
	private static class MySignonHandler extends SignonHandlerAdapter {

		final AS400Enhanced owner;

		private MySignonHandler(AS400Enhanced enhanced) {
			owner = enhanced;
		}

		/**
		 * Stores the days left and returns true, so sign-on goes on without asking.
		 */
		public boolean passwordAboutToExpire(SignonEvent event, int i) {
			//Password expires in i days
			owner.daysUntilExpiration = i;
			return true;
		}
	}
}
