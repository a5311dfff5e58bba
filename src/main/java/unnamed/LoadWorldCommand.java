package unnamed;

/**
 * The LoadWorld script word: loads the world file whose C" string pointer is on the stack.
 */
public final class LoadWorldCommand implements Word {
    private final BattleCanvas canvas;

    public LoadWorldCommand(final BattleCanvas canvas) {
        this.canvas = canvas;
    }

    public final boolean execute() {
        final ForthInterpreter forth = BattleCanvas.getCommandHandler(this.canvas);
        final String name = forth.getString(forth.popInt()).trim();
        return BattleCanvas.loadWorldFor(this.canvas, name);
    }
}
