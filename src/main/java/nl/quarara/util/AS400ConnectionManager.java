/*
 * Pools AS400Enhanced connections under a key built from system, user and password, so callers
 * lease one with getNonNullConnection or getConnection and hand it back with a returnConnection
 * overload that builds the same key. A lease reuses the first idle connection of the key's Vector
 * after checking it by creating and deleting a data area in QTEMP, or builds a new one when the
 * pool is empty. A return stamps the idle start time and appends the connection, unless the idle
 * count already exceeds the maximum pool size. A daemon IdleTimeManager thread disconnects
 * connections idle past maximumIdleTime, and getJobLogs dumps the server job logs of a key's idle
 * connections.
 */
package nl.quarara.util;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.CharacterDataArea;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.JobLog;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.QueuedMessage;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * This Class manages a Pool of AS400 connection objects. It stores connections
 * from multiple systems and multiple users. The class minimizes the creation of
 * connection objects and shares various connections among threads. The
 * connection pool is Singleton.
 */
public class AS400ConnectionManager {
	/**
	 * Maps a key built by createKey (system;user;password, trimmed, system and user upper-cased) to a Vector of
	 * idle connections waiting for reuse.
	 */
	private Hashtable as400Connections = new Hashtable();
	/**
	 * Maps each leased connection to its LeaseInformation; entries are added and removed only
	 * while debug is true, and the idle thread reads them to report leases older than five
	 * minutes.
	 */
	private Hashtable leasedObjects = new Hashtable();
	private static AS400ConnectionManager singleton = null;
	/**
	 * Counts idle pooled connections, not leased ones: it goes up when a connection is returned to
	 * a pool, and down when one is reused, dropped by a failed check or removed for idle time.
	 */
	private int activeConnections = 0;
	/**
	 * Milliseconds a pooled connection may stay idle before the idle thread disconnects it: 30 *
	 * 60 * 1000 = 1,800,000.
	 */
	private long maximumIdleTime = 30 * 60 * 1000; // 30 minuten
	private Thread idleTimeThread = null;
	private IdleTimeManager idleTimeManager = null;

	/**
	 * A returned connection is disconnected instead of pooled when activeConnections is greater
	 * than this; with 20, a count of exactly 20 still admits one more, so up to 21 can sit idle.
	 */
	private int iMaxPoolsize = 20;

	/**
	 * Connections handed out and not yet returned; read only by the idle thread's debug report.
	 */
	private int leasedConnections = 0;

	/**
	 * When true, leases are recorded in leasedObjects and pool activity is printed to standard
	 * output.
	 */
	private boolean debug = false;

	private static final String LINESEPARATOR =
		System.getProperty("line.separator");

	/**
	 * Private, so instance() is the only way to get a manager; the idle thread starts at once and,
	 * being a daemon, does not keep the JVM alive.
	 */
	private AS400ConnectionManager() {
		idleTimeManager = new IdleTimeManager();
		idleTimeThread = new Thread(idleTimeManager);
		idleTimeThread.setDaemon(true);
		idleTimeThread.start();
	}

	/**
	 * Synchronized on the class so that two first callers cannot create two managers and start two
	 * idle threads.
	 */
	public static synchronized AS400ConnectionManager instance() {
		// create a instance of this class, if this class is not already created and set an iternal reference
		if (singleton == null)
			singleton = new AS400ConnectionManager();
		// return the instance of this class
		return singleton;
	}

	/**
	 * Returns a new AS400Enhanced with no system or user set; it is neither taken from nor tracked
	 * by the pool.
	 */
	public synchronized AS400Enhanced getConnection() {
		return new AS400Enhanced();
	}

	/**
	 * Same lease as getNonNullConnection, but any exception is printed and null is returned, so
	 * callers must check for null.
	 */
	public AS400Enhanced getConnection(
		String systemName,
		String userProfile,
		String passWord) {
		try {
			return getNonNullConnection(systemName, userProfile, passWord);
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return null;
		}
	}

	/**
	 * Leases a connection for the key and lets any exception from building a new AS400Enhanced
	 * propagate to the caller.
	 */
	public AS400Enhanced getNonNullConnection(
		String systemName,
		String userProfile,
		String password)
		throws Exception {

		String key = createKey(systemName, userProfile, password);
		Vector v = null;
		AS400Enhanced as = null;

		// Lookup, check, removal and pool creation all run under this lock, which returnConnection
		// and the idle thread also take.
		synchronized (as400Connections) {
			if (as400Connections.containsKey(key) == true) {
				// get the pool for this key
				v = (Vector) as400Connections.get(key);
				// check if the first pooled connection is still alive
				if (v.isEmpty() == false) {
					// Only the first idle connection is checked; any exception while creating or
					// deleting the data area is taken to mean the whole pool for this key is
					// unusable.
					try {
						AS400Enhanced ast = (AS400Enhanced) v.elementAt(0);
						CharacterDataArea da =
							new CharacterDataArea(
								ast,
								"/QSYS.LIB/QTEMP.LIB/CHKCONN.dtaara");
						da.create();
						da.delete();
					} catch (Exception e) {
						//erase and renew
						activeConnections -= v.size();
						Enumeration dropped = v.elements();
						while (dropped.hasMoreElements())
							((AS400Enhanced) dropped.nextElement()).disconnectAllServices();
						v = new Vector();
						putAs400Connections(key, v);
					}
				}

				// if We had a connection set. Use it otherwise setup a new one
			} else {
				// First request for this key registers an empty pool so that later returns find
				// it.
				v = new Vector();
				putAs400Connections(key, v);
			}

			// An empty pool means a fresh connection, whose credentials are also added to the
			// AS400 password cache.
			if (v.isEmpty() == true) {
				as = new AS400Enhanced(systemName, userProfile, password);
				AS400.addPasswordCacheEntry(systemName, userProfile, password);

			} else {
				as = (AS400Enhanced) v.elementAt(0);
				// Removing the connection from its pool while holding the lock keeps two callers
				// from leasing the same one.
				v.removeElement(as);
				// adjust statistics
				activeConnections--;
				if (debug == true)
					System
						.out
						.println(
							new StringBuffer("AS400ConnectionManager- ").append(
								"Recycled connection for ").append(
								systemName).append(
								",").append(
								userProfile).append(
								" ActiveConnections=").append(
								activeConnections).toString());
			}
		}

		// Debug only: records when and from which caller this connection was leased.
		if (debug == true)
			leasedObjects.put(
				as,
				new LeaseInformation(DetectCallerClass.detectCaller()));

		leasedConnections++;
		return as;
	}

	public void returnConnection(
		String systemName,
		String userProfile,
		String passWord,
		AS400Enhanced connection) {

		String key = createKey(systemName, userProfile, passWord);

		returnConnection(key, connection);
	}

	/**
	 * Builds the key with the literal password "????", so the connection goes into a pool that
	 * only callers using the same placeholder will lease from.
	 */
	public void returnConnection(AS400Enhanced connection) {

		String key = createKey(connection, "????");

		returnConnection(key, connection);
	}

	public void returnConnection(AS400Enhanced connection, String password) {

		String key = createKey(connection, password);

		returnConnection(key, connection);
	}

	/**
	 * Shared return path for all overloads: pools the connection under key, creating the pool if
	 * the key is new.
	 */
	private void returnConnection(String key, AS400Enhanced connection) {
		leasedConnections--;
		if (debug == true)
			leasedObjects.remove(connection);
		// check if poolsize > maxsize. then disconnect other way return in collection

		if (activeConnections > iMaxPoolsize) {
			connection.disconnectAllServices();
			connection = null;
			return;
		}

		Vector v = null;
		synchronized (as400Connections) {
			if (as400Connections.containsKey(key) == true) {
				v = (Vector) as400Connections.get(key);
			} else {
				v = new Vector();
				putAs400Connections(key, v);
			}
			// Idle start that the idle thread compares against maximumIdleTime.
			connection.setStartIdleTime(System.currentTimeMillis());
			v.addElement(connection);
			activeConnections++;

		}
	}

	public void setMaxPoolsize(int maxSize) {
		this.iMaxPoolsize = maxSize;
	}

	/**
	 * Synchronized on the manager, while its callers here already hold the as400Connections lock.
	 */
	private synchronized void putAs400Connections(
		String key,
		Vector connectionpool) {
		as400Connections.put(key, connectionpool);
	}

	/**
	 * Key from the connection's own system name and user id plus the given password.
	 */
	private String createKey(AS400Enhanced connection, String password) {
		return createKey(connection.getSystemName(),
			connection.getUserId(),
			password);
	}

	/**
	 * Builds the pool key, e.g. " sys1 ", "Bob", "pw" gives "SYS1;BOB;pw". A null argument throws
	 * NullPointerException.
	 */
	private String createKey(
		String system,
		String userId,
		String password) {
		return new StringBuffer(system.toUpperCase().trim()).append(";").append(userId.toUpperCase().trim()).append(";").append(password
				.trim()).toString();
	}

	/**
	 * Gets the maximumIdleTime.
	 * @return Returns a long of the maximumIdleTime
	 */
	public long getMaximumIdleTime() {
		return maximumIdleTime;
	}
	/**
	 * Sets the maximumIdleTime.
	 * @param maximumIdleTime The maximumIdleTime to set
	 */
	public void setMaximumIdleTime(long maximumIdleTime) {
		this.maximumIdleTime = maximumIdleTime;
	}

	protected void finalize() throws Throwable {
		disconnectAll();
	}

	/**
	 * Disconnects every idle connection in every pool, empties the map and asks the idle thread to
	 * stop; leased connections are not touched. The thread exits after finishing its current sleep
	 * and pass.
	 */
	public void disconnectAll() {
		AS400Enhanced ast;
		Iterator pools = as400Connections.entrySet().iterator();
		while (pools.hasNext()) {
			Map.Entry entry = (Map.Entry) pools.next();
			Vector pool = (Vector) entry.getValue();
			if (pool != null) {
				Iterator cons = pool.iterator();
				while (cons.hasNext()) {
					ast = (AS400Enhanced) cons.next();
					ast.disconnectAllServices();
					if (debug == true)
						System.out.println(
							new StringBuffer("Disconnected: ").append(ast).toString());
				}
			}
		}
		as400Connections.clear();
		idleTimeManager.shutDown();
	}

	/**
	 * Body of the daemon thread: each pass disconnects pooled connections idle past
	 * maximumIdleTime and, in debug mode, prints pool counts and warns about long leases.
	 */
	public class IdleTimeManager implements Runnable {

		/**
		 * 300,000 ms = 5 minutes between passes; the no-argument constructor the manager uses
		 * keeps this value.
		 */
		long checkInterval = 300000; // 5 minuten
		private boolean shutDown = false;


		public IdleTimeManager() {
		}
		/**
		 * Constructor IdleTimeManager.
		 * @param checkInterVal interval between idle checks in milliseconds
		 */
		public IdleTimeManager(long checkInterVal) {
			this.checkInterval = checkInterVal;
		}

		/**
		 * Only sets the flag the loop tests; the sleeping thread is not interrupted.
		 */
		public void shutDown() {
			shutDown = true;
		}

		public void run() {
			Enumeration pools;
			while (shutDown == false) {
				try {
					// An interrupted sleep is ignored and the pass runs early.
					Thread.sleep(checkInterval);
				} catch (Exception e) {
				}

				long currentTime = System.currentTimeMillis();
				synchronized (as400Connections) {
					pools = as400Connections.elements();
					int closedConnections = 0;
					while (pools.hasMoreElements()) {
						Vector all = (Vector) (pools.nextElement());
						// Enumerates a copy, so removing from the pool skips no connection.
						Enumeration connections = ((Vector) all.clone()).elements();
						while (connections.hasMoreElements()) {
							AS400Enhanced as400 =
								(AS400Enhanced) connections.nextElement();

							// Example: idle since t = 0, pass at t = 1,900,000 with the default
							// limit: 1,900,000 > 1,800,000, so the connection is removed and
							// disconnected.
							if ((currentTime - as400.getStartIdleTime())
								> maximumIdleTime) {
								if (debug == true)
									System
										.out
										.println(
											new StringBuffer(
												" ..").append(
												"connection removed by Idletime manager due to exceeding the Idle time limit. Idle time was ").append(
												(currentTime - as400.getStartIdleTime())).toString());
								// Removes by index from the live pool while the loop walks the
								// copy.
								all.removeElementAt(all.indexOf(as400));
								as400.disconnectAllServices();
								activeConnections--;
								closedConnections++;
							}
						}
					}
					if (debug == true){
						System.out.println("IdleTimeManager has checked live connections:");
						System.out.println(new StringBuffer("         ").append(closedConnections).append(" connections are closed.").toString());
						System.out.println(new StringBuffer("         ").append(activeConnections).append(" connections residing in the pool.").toString());
						System.out.println(new StringBuffer("         ").append(leasedConnections).append(" connections are currently in use by applications.").toString());
					}
				}
				if (debug == true) {
					System
						.out
						.println(
							"Warning!!! AS400ConnectionManager is running in debug mode. This will slow down performance significant!!");
					synchronized (leasedObjects) {

						Enumeration lo = leasedObjects.elements();
						while (lo.hasMoreElements()) {
							LeaseInformation li =
								(LeaseInformation) lo.nextElement();
							// check if info-stack must be written.
							// see if connection is older longer then 5 minute.
							int minutes = 5;
							// Warns for each lease older than 5 * 60 * 1000 = 300,000 ms, printing
							// the caller information captured when it was leased.
							if ((currentTime - li.getLeaseStartTime())
								> minutes * 60 * 1000)
								System.out.println(
									new StringBuffer(
										"\n========= ").append(
										"Warning! leased connection older than ").append(
										minutes).append(
										" minutes. Callstack was :").append(
										li.getLeaseStackInformation()).toString());
						}
					}
				}
			}
		}

		protected void finalize() throws Throwable {
			System.out.println("Idletime manager is shutting down now.");
		}
	}

	/**
	 * Caller description from DetectCallerClass and lease start in milliseconds, taken when a
	 * connection is leased in debug mode.
	 */
	public class LeaseInformation {
		long leaseStartTime = 0;
		String leaseStackInformation = null;

		public LeaseInformation(String leaseStackInformation) {
			super();
			this.leaseStackInformation = leaseStackInformation;
			leaseStartTime = System.currentTimeMillis();
		}

		/**
		 * Returns the leaseStackInformation.
		 * @return String
		 */
		public String getLeaseStackInformation() {
			return leaseStackInformation;
		}

		/**
		 * Returns the leaseStartTime.
		 * @return long
		 */
		public long getLeaseStartTime() {
			return leaseStartTime;
		}

	}

	/**
	 * Returns the debug.
	 * @return boolean
	 */
	public boolean isDebug() {
		return debug;
	}

	/**
	 * Sets the debug.
	 * Warning: When this variable is set to true, performance
	 * will be seriously degraded.
	 * @param debug The debug to set
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Semicolon-separated report: a header row, then for each idle pooled connection of the key a
	 * number/user/name line for its server job and one row per job log message. Leased connections
	 * are not included, and an unknown key gives only the header.
	 */
	public String getJobLogs(
		String systemName,
		String userProfile,
		String password)
		throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("Id");
		sb.append(';');
		sb.append("Type");
		sb.append(';');
		sb.append("Severity");
		sb.append(';');
		sb.append("Time");
		sb.append(';');
		sb.append("FromProgram");
		sb.append(';');
		sb.append("Text");
		sb.append(';');
		sb.append("Help");
		sb.append(';');
		sb.append("SubstitutionData");
		sb.append(';');
		sb.append(LINESEPARATOR);

		Vector connections = getConnections(systemName, userProfile, password);
		if (connections != null) {
			for (int i = 0; i < connections.size(); i++) {
				AS400Enhanced as400 = (AS400Enhanced) connections.get(i);
				// The ProgramCall runs no program here; it only serves to obtain the server Job of
				// this connection.
				ProgramCall pgm = new ProgramCall(as400);

				pgm.setThreadSafe(true);
				Job job = pgm.getServerJob();
				sb = getJobMessages(job, sb);
			}
		}

		return sb.toString();
	}
	
	private Vector getConnections(
		String systemName,
		String userProfile,
		String password)
		throws Exception {

		String key = createKey(systemName, userProfile, password);
		// Reads the map without the as400Connections lock and returns the pool Vector itself.
		if (as400Connections.containsKey(key) == true) {
			return (Vector) as400Connections.get(key);
		}
		return null;
	}

	/**
	 * Appends one job's log to sb and returns the same buffer; an error is printed and its message
	 * appended, so the report goes on with the next connection.
	 */
	private StringBuffer getJobMessages(Job job, StringBuffer sb)
		throws Exception {
		try {
			sb.append(job.getNumber());
			sb.append('/');
			sb.append(job.getUser());
			sb.append('/');
			sb.append(job.getName());
			sb.append(LINESEPARATOR);

			JobLog jobLog = job.getJobLog();
			Enumeration messages = jobLog.getMessages();

			while (messages.hasMoreElements()) {
				QueuedMessage queuedMessage =
					(QueuedMessage) messages.nextElement();
				sb.append(queuedMessage.getID());
				sb.append(';');
				sb.append(getType(queuedMessage.getType()));
				sb.append(';');
				sb.append(queuedMessage.getSeverity());
				sb.append(';');
				// Time column holds epoch milliseconds from the message's Calendar.
				sb.append(queuedMessage.getDate().getTimeInMillis());
				sb.append(';');
				sb.append(queuedMessage.getFromProgram());
				sb.append(';');
				sb.append(queuedMessage.getText());
				sb.append(';');
				sb.append(queuedMessage.getHelp());
				sb.append(';');
				// A null substitution data leaves the column empty instead of printing null.
				if (queuedMessage.getSubstitutionData() == null)
					sb.append("");
				else
					sb.append(queuedMessage.getSubstitutionData());
				sb.append(';');
				sb.append(LINESEPARATOR);
			}

		} catch (Exception e) {
			e.printStackTrace();
			sb.append(e.getMessage());
		}

		return sb;
	}

	/**
	 * Maps an AS400Message type constant to a name; any other value falls back to its decimal
	 * text, for example 99 gives "99".
	 */
	private String getType(int type) {
		switch (type) {
			case AS400Message.COMPLETION :
				return "COMPLETION";
			case AS400Message.DIAGNOSTIC :
				return "DIAGNOSTIC";
			case AS400Message.INFORMATIONAL :
				return "INFORMATIONAL";
			case AS400Message.INQUIRY :
				return "INQUIRY";
			case AS400Message.SENDERS_COPY :
				return "SENDERS_COPY";
			case AS400Message.REQUEST :
				return "REQUEST";
			case AS400Message.REQUEST_WITH_PROMPTING :
				return "REQUEST_WITH_PROMPTING";
			case AS400Message.NOTIFY :
				return "NOTIFY";
			case AS400Message.ESCAPE :
				return "ESCAPE";
			case AS400Message.NOTIFY_NOT_HANDLED :
				return "NOTIFY_NOT_HANDLED";
			case AS400Message.ESCAPE_NOT_HANDLED :
				return "ESCAPE_NOT_HANDLED";
			case AS400Message.REPLY_NOT_VALIDITY_CHECKED :
				return "REPLY_NOT_VALIDATY_CHECKED";
			case AS400Message.REPLY_VALIDITY_CHECKED :
				return "REPLY_VALIDATY_CHECKED";
			case AS400Message.REPLY_MESSAGE_DEFAULT_USED :
				return "REPLY_MESSAGE_DEFAULT_USED";
			case AS400Message.REPLY_SYSTEM_DEFAULT_USED :
				return "REPLY_SYSTEM_DEFAULT_USED";
			case AS400Message.REPLY_FROM_SYSTEM_REPLY_LIST :
				return "REPLY_FROM_SYSTEM_REPLY_LIST";
		}
		return Integer.toString(type);
	}
}
