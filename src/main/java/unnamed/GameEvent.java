package unnamed;

/**
 * An event: a script kept as text, one command per line ('\n') with its arguments separated by
 * '|', e.g. "`1|`13 [ 50 ]\n`6|1|48|96|2". run() turns the text into commands and appends them to
 * the script queue, and marks the event as run (flags bit 0, read by `14 [ id ]).
 */
public final class GameEvent {
	public byte id;
	public byte param;
	public byte type;
	public int flags;
	public String script;

	public GameEvent(byte id, byte param, byte type, int flags, String script) {
		this.id = id;
		this.param = param;
		this.type = type;
		this.flags = flags;
		this.script = script;
	}

	public void run() {
		flags |= 1;
		GameState.getInstance().queueCommands(UiUtil.parseTable(script, '\n', '|'), false);
	}
}
