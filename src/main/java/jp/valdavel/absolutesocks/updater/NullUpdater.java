package jp.valdavel.absolutesocks.updater;

import dagger.ObjectGraph;

import jp.valdavel.absolutesocks.movie.Seekable;

/**
 * Does not override run(). The thread ends at once, so it never posts a seek.
 */
public class NullUpdater extends AbstractMovieUpdater {

    public NullUpdater(ObjectGraph graph, Seekable target) {
        super(graph, target);
    }
}
