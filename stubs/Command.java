/**
 * Stand-in for the game client's Command (the game client can't be had): a labelled action that
 * passes its id and parameter to its listener. x and y are where the client would draw it.
 */
public class Command {
	public String label;
	public ActionListener listener;
	public int id;
	public Object param;
	public int x;
	public int y;

	public Command(String label, ActionListener listener, int id, Object param) {
		this.label = label;
		this.listener = listener;
		this.id = id;
		this.param = param;
		this.x = -1;
		this.y = -1;
	}

	public void performAction() {
		if (this.listener != null) {
			this.listener.onCommand(this.id, this.param);
		}
	}
}
