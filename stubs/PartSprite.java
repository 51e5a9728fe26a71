/**
 * Stand-in for the game client's PartSprite (the game client can't be had): a body part, as the
 * frames of images it is drawn from.
 */
public class PartSprite {
	public Frame[] frames;

	public PartSprite(Frame[] frames) {
		this.frames = frames;
	}

	public static class Frame {
		public int imageId;
		public int offsetX;
		public int offsetY;
	}
}
