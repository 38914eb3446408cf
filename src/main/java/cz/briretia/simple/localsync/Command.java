package cz.briretia.simple.localsync;

/**
 * A station reply of a request id (negative on failure) and its text.
 */
public final class Command {
	public long id;
	public String command;

	public Command(long id, String command) {
		this.id = id;
		this.command = command;
	}
}
