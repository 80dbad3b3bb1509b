package unnamed;

import org.junit.After;
import org.junit.Before;

/** A test with the MIDlet started before it and ended after it. */
public abstract class PhoneTest {

	Phone phone;

	@Before
	public void start() throws Exception {
		phone = new Phone();
	}

	@After
	public void end() throws Exception {
		phone.end();
	}
}
