/*
 * Calls methods by reflection and caches each resolved Method under its class name and method
 * name, so a later call with the same exact parameter types skips the lookup. invoke goes through
 * the shared instance to getSignature. getSignature scans the cached list and otherwise falls back
 * to getMethod, which walks up the superclass chain and makes the found method accessible before
 * it is appended to the cache.
 */
package nl.quarara.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public class MethodInvoker {
	private static MethodInvoker mi=null;

	/**
	 * Maps a class name to a map from method name to a list of Method objects, one per parameter
	 * signature already resolved.
	 */
	private HashMap classes=new HashMap();

	private MethodInvoker() {
	}

	/** returns the shared instance, creating it on first use */
	public static MethodInvoker getInstance()
	{
		if (mi==null)
			mi=new MethodInvoker();

		return mi;
	}

	/** invokes a method, using the cached signature lookup
	 */
	public static Object invoke(Object object,String methodName,Object[] arguments,Class[] argumentTypes) throws Exception
	{
		MethodInvoker mi=MethodInvoker.getInstance();
		// The lookup uses the runtime class of object, so a null object throws a
		// NullPointerException before any lookup.
		return mi.getSignature(object.getClass(),methodName,argumentTypes).invoke(object,arguments);
	}

	public static Method getMethod(Class theClass,String methodName, Class[] argumentTypes) throws Exception
	{
		// Reaching null means the search has passed the top of the hierarchy without a match, so
		// the failure reports the method name.
		if (theClass==null) {
			throw new Exception(new StringBuffer("Method ").append(methodName).append(" not found!").toString());
		} else {
			try {
				Method method=theClass.getDeclaredMethod(methodName,argumentTypes);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException nm) {
				//No errors if the lookup fails, check in the superclass
				return getMethod(theClass.getSuperclass(),methodName,argumentTypes);
			}
		}
	}

	private HashMap getCachedClassMethods(Class theClass) throws Exception
	{
		HashMap methods=null;
		if (!classes.containsKey(theClass.getName())) {
			methods=new HashMap();
			classes.put(theClass.getName(),methods);
		} else {
			methods=(HashMap)classes.get(theClass.getName());
		}
		return methods;
	}

	private ArrayList getCachedMethods(Class theClass,String methodName) throws Exception
	{
  		ArrayList signatures=null;
		HashMap methods=getCachedClassMethods(theClass);
		if (!methods.containsKey(methodName))
		{
			signatures=new ArrayList();
			methods.put(methodName, signatures);
		}
		else
		{
			signatures=(ArrayList)methods.get(methodName);
		}
		return signatures;
	}

	public Method getSignature(Class theClass,String methodName, Class[] types) throws Exception
	{

		ArrayList signatures=getCachedMethods(theClass,methodName);

		Class[] parameterTypes=null;
		Method method=null;
		int length=0;
		// try to find the signature
		if (types!=null)
			length=types.length;

		// Only exact type equality counts, so a cached method taking Object is not matched by a
		// String argument type, and a null types array matches only methods with no parameters.
		for (int x=0;x<signatures.size();x++)
		{
			method=(Method)signatures.get(x);
			parameterTypes=method.getParameterTypes();

			if (parameterTypes.length==length)
			{
				boolean hit=true;
				for (int y=0;y<parameterTypes.length;y++)
					if (!parameterTypes[y].equals(types[y]))
					{
						hit=false;
						break;
					}

				if (hit)
				{
					return method;
				}
			}
		}

		// match not found, create signature for cache
		method=getMethod(theClass,methodName,types);
		// Only successful lookups are cached; a failed lookup throws from getMethod and is
		// searched again in full on the next call.
		signatures.add(method);
		return method;
	}
}
