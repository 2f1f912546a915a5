package jp.valdavel.absolutesocks.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;

import dagger.ObjectGraph;

import jp.valdavel.absolutesocks.StateHolder;
import jp.valdavel.absolutesocks.Utilities;

/**
 * Base of every screen: a stage with a group, the shared texture atlas and background, and input
 * going to the stage first and then to the screen itself.
 */
public abstract class AbstractScreen implements Screen, InputProcessor, StateHolder {
    // Dependency injection graph
    protected final ObjectGraph mGraph;
    // Stage holding the screen's actors
    protected final Stage mStage = new Stage();
    // Group of the screen's main actors
    protected final Group mGroup = new Group();
    // Shared texture atlas
    protected final TextureAtlas mTextureAtlas = Utilities.getTextureAtlas();
    // Background region
    protected final TextureRegion mBackground = mTextureAtlas.findRegion("background");
    // Input goes to the stage, then to this screen
    protected final InputMultiplexer mInputMultiplexer = new InputMultiplexer(mStage, this);

    public AbstractScreen(final ObjectGraph graph) {
        mGraph = graph;
    }

    /**
     * Prepare the screen before it is shown.
     * @param arguments Screen specific arguments
     */
    public void prepare(final Object... arguments) {
    }

    /**
     * Release what the screen holds for its last content.
     */
    public void purge() {
    }

    @Override
    public void show() {
        Gdx.input.setInputProcessor(mInputMultiplexer);
        Gdx.input.setCatchBackKey(true);
    }

    @Override
    public void resize(final int width, final int height) {
        mStage.setViewport(width, height, false);
    }

    @Override
    public void render(final float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        mStage.act(delta);
        mStage.draw();
    }

    @Override
    public void hide() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void dispose() {
        mStage.dispose();
    }

    @Override
    public boolean keyDown(final int keycode) {
        return false;
    }

    @Override
    public boolean keyUp(final int keycode) {
        return false;
    }

    @Override
    public boolean keyTyped(final char character) {
        return false;
    }

    @Override
    public boolean touchDown(final int screenX, final int screenY, final int pointer, final int button) {
        return false;
    }

    @Override
    public boolean touchUp(final int screenX, final int screenY, final int pointer, final int button) {
        return false;
    }

    @Override
    public boolean touchDragged(final int screenX, final int screenY, final int pointer) {
        return false;
    }

    @Override
    public boolean mouseMoved(final int screenX, final int screenY) {
        return false;
    }

    @Override
    public boolean scrolled(final int amount) {
        return false;
    }
}
