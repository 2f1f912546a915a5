/*
 * Maps each game screen to a factory method. Every constant overrides getScreenInstance to build
 * its own concrete screen from the injection object graph passed in.
 */
package jp.valdavel.absolutesocks.screen;

import dagger.ObjectGraph;

/**
 * Enumeration of available game screens
 */
public enum GameScreen {
	TITLE {
		@Override
		protected AbstractScreen getScreenInstance(ObjectGraph objectGraph) {
			return new TitleScreen(objectGraph);
		}
	},

	MENU {
		@Override
		protected AbstractScreen getScreenInstance(ObjectGraph objectGraph) {
			return new MenuScreen(objectGraph);
		}
	},

	LOADING {
		@Override
		protected AbstractScreen getScreenInstance(ObjectGraph objectGraph) {
			return new LoadingScreen(objectGraph);
		}
	},

	/**
	 * Each call constructs a new MovieScreen, since the enum keeps no instance to reuse.
	 */
	MOVIE {
		@Override
		protected AbstractScreen getScreenInstance(ObjectGraph objectGraph) {
			return new MovieScreen(objectGraph);
		}
	},

	TUTORIAL {
		@Override
		protected AbstractScreen getScreenInstance(ObjectGraph objectGraph) {
			return new TutorialScreen(objectGraph);
		}
	},

	/**
	 * The semicolon after this last constant is required because the enum declares a member after
	 * its constants.
	 */
	LICENCE {
		@Override
		protected AbstractScreen getScreenInstance(ObjectGraph objectGraph) {
			return new LicenceScreen(objectGraph);
		}
	};

	/**
	 * Template method that returns concrete screen instance
	 *
	 * @param objectGraph injection object graph
	 * @return Instance of Screen interface
	 */
	protected abstract AbstractScreen getScreenInstance(ObjectGraph objectGraph);
}
