package com.belvato;

import org.junit.Test;

/**
 * The start: runs the app in its host from the launcher, screen after screen, until a screen
 * starts no other, and prints what each screen shows. Run by the README's start command.
 */
public class StartApp extends AppHost {

	@Test
	public void start() throws Exception {
		launch();
		// There are no assertions, so this fails only if launch or screens throws.
		for (String screen : screens()) {
			System.out.println(screen);
		}
	}
}
