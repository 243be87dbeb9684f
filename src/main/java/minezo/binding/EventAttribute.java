/*
 * Holds the bound Command; a value that is not a Command clears it to null.
 */
package minezo.binding;

/**
 * Binds an event of the host to a Command. The subclass registers itself for the event in
 * registerToListener and runs get() when it fires.
 */
public abstract class EventAttribute<H> extends Attribute<H, Command> {
	private Command mCommand;

	public EventAttribute(H host, String name) {
		super(Command.class, host, name);
		// Runs before the subclass's field initialisers and constructor body, so a subclass must
		// not rely on its own fields here.
		registerToListener(host);
	}

	protected abstract void registerToListener(H host);

	public Command get() {
		return mCommand;
	}

	@Override
	protected void doSetAttributeValue(Object newValue) {
		mCommand = newValue instanceof Command ? (Command) newValue : null;
	}
}
