/*
 * Checks that MethodInvoker.invoke reaches a private method declared in a superclass of the
 * target, and throws when no method has the given name.
 */
package nl.quarara.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MethodInvokerTest {

	static class Base {
		/**
		 * Private and declared only in Base, so plain getMethod on a Derived would not find it.
		 */
		private String greet(String name) {
			return "hello " + name;
		}
	}

	static class Derived extends Base {
	}

	@Test
	public void invokesPrivateInheritedMethodAndRefusesMissingOne() throws Exception {
		Class[] types = {String.class};
		assertEquals("hello you", MethodInvoker.invoke(new Derived(), "greet", new Object[] {"you"}, types));
		try {
			MethodInvoker.invoke(new Derived(), "wave", new Object[] {"you"}, types);
			fail("a missing method was found");
		} catch (Exception expected) {
		}
	}
}
