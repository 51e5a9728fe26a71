/**
 * Shows four character slots in a row, sized by screen width and touch mode; each filled slot
 * draws a character from four part sprites, falling back to a default head when its frames are not
 * all loaded, and shows its name, count and description. Keys cycle the selection with wraparound;
 * a pointer maps its x offset to a slot clamped to 0..3, e.g. offset 120 with a 55-pixel pitch
 * picks slot 2. Releasing inside the row starts a five-tick countdown after which update calls
 * useSlot, selecting the named character on the server or opening CharacterCreator for an empty
 * slot.
 */
public final class SlotMenu extends MenuScreen implements ActionListener {
	private static SlotMenu instance;
	private int slotWidth;
	private int slotHeight;
	private int slotGap;
	private int originX;
	private int originY;
	public int selected;
	public int[] slotIconA;
	public int[] slotIconB;
	public int[] slotIconC;
	public int[] slotIconD;
	public int[] slotCounts;
	public String[] slotNames;
	public String[] slotDescriptions;
	public byte[] slotKinds;
	private Command itemButton;
	private int pendingUse;
	public boolean empty;
	public static String selectedName;

	static {
		SlotMenu.selectedName = "";
	}

	public SlotMenu() {
		this.empty = true;
		this.slotWidth = 48;
		this.slotHeight = 85;
		if (GameCanvas.screenWidth < 160) {
			this.slotWidth = 32;
		}

		this.slotGap = 7;
		this.originX = (GameCanvas.screenWidth - 4 * this.slotWidth >> 1) - 11;
		this.originY = GameCanvas.centerY - (this.slotHeight >> 1) + 10;
		if (GameCanvas.isTouch && GameCanvas.screenWidth > 200) {
			this.slotWidth = 52;
			this.slotGap = 6;
			this.slotHeight = 96;
			this.originX = (GameCanvas.screenWidth - 4 * this.slotWidth >> 1) - 9;
			this.originY = GameCanvas.centerY - (this.slotHeight >> 1);
			if (GameCanvas.screenWidth < 320) {
				this.slotGap = 6;
				this.originX = (GameCanvas.screenWidth - 4 * this.slotWidth >> 1) - 9;
			}
		}

		super.leftCommand = null;
		this.itemButton = new Command(Texts.select, this, 1000, null);
		super.centerCommand = new Command("", this, 1000, null);
		super.rightCommand = new Command(Texts.back, this, 1001, null);
		super.leftCommand = this.itemButton;
		if (GameCanvas.isTouch) {
			super.centerCommand = null;
			super.leftCommand = null;
		}

		if (GameCanvas.isTouch && GameCanvas.screenWidth >= 320) {
			super.rightCommand.x = GameCanvas.screenWidth / 2 + 88;
			super.rightCommand.y = GameCanvas.screenHeight - 26;
		}
	}

	public static SlotMenu getInstance() {
		if (instance == null) {
			instance = new SlotMenu();
		}

		return instance;
	}

	private void useSlot() {
		if (this.slotNames[this.selected] != null) {
			SlotMenu.selectedName = this.slotNames[this.selected];
			ServerMessenger.getInstance().selectCharacter(this.slotNames[this.selected]);
			GameCanvas.showLoading(Texts.pleaseWait);
			GameCanvas.loading = true;
		} else {
			(CharacterCreator.getInstance()).show();
		}
	}

	public final void handleInput() {
		super.handleInput();
		if (GameCanvas.keyPressed[6]) {
			++this.selected;
			if (this.selected >= 4) {
				this.selected = 0;
			}
		}

		if (GameCanvas.keyPressed[4]) {
			--this.selected;
			if (this.selected < 0) {
				this.selected = 3;
			}
		}

		int slot;
		if (GameCanvas.pointerDown && GameCanvas.isPointerIn(this.originX, this.originY, 4 * (this.slotWidth + this.slotGap), this.slotHeight)) {
			if ((slot = (GameCanvas.pointerX - this.originX) / (this.slotWidth + this.slotGap)) > 3) {
				slot = 3;
			}

			if (slot < 0) {
				slot = 0;
			}

			this.selected = slot;
		}

		if (GameCanvas.pointerReleased) {
			if (GameCanvas.isPointerIn(this.originX, this.originY, 4 * (this.slotWidth + this.slotGap), this.slotHeight)) {
				this.pendingUse = 5;
			} else {
				this.selected = -1;
			}
		}

		GameCanvas.clearKeys();
		GameCanvas.clearPointer();
	}

	public final void update() {
		if (++Backdrop.scrollX > GameCanvas.screenWidth * 4 + 100) {
			Backdrop.scrollX = 100;
		}

		if (this.pendingUse > 0) {
			--this.pendingUse;
			if (this.pendingUse == 0 && this.selected >= 0) {
				this.useSlot();
			}
		}
	}

	public final void initScreen() {
		GameWorld.clear();
		System.gc();
		super.initScreen();
		for (int i = 0; i < this.slotNames.length; ++i) {
			if (this.slotNames[i] != null) {
				this.empty = false;
				break;
			}
		}

		if (this.empty) {
			(CharacterCreator.getInstance()).show();
		}
	}

	public final void paint(final GameGraphics g) {
		GameCanvas.paintBackground(g);

		int slot;
		int textX;
		PartSprite partD;
		PartSprite partC;
		PartSprite partB;
		PartSprite partA;
		for (slot = 0; slot < 4; ++slot) {
			if (this.selected == slot) {
				BoxPainter.drawSelected(this.originX + slot * (this.slotWidth + this.slotGap), this.originY, this.slotWidth, this.slotHeight, g);
			} else {
				BoxPainter.drawNormal(this.originX + slot * (this.slotWidth + this.slotGap), this.originY, this.slotWidth, this.slotHeight, g);
			}

			BoxPainter.drawBorder(this.originX + slot * (this.slotWidth + this.slotGap), this.originY, this.slotWidth, this.slotHeight, g);
		}

		for (slot = 0; slot < 4; ++slot) {
			if (this.slotNames[slot] != null) {
				partA = GameScreen.partSprites[this.slotIconA[slot]];
				partB = GameScreen.partSprites[this.slotIconB[slot]];
				partC = GameScreen.partSprites[this.slotIconC[slot]];
				partD = GameScreen.partSprites[this.slotIconD[slot]];
				// fall back to the default part when frames are missing or not loaded yet
				if (partA.frames == null || partA.frames.length < 8) {
					CharacterRenderer.loadDefaults();
					partA = CharacterRenderer.defaultHead(this.slotKinds[slot]);
				} else {
					for (int frame = 0; frame < partA.frames.length; ++frame) {
						if (partA.frames[frame] == null || !ImageCacheHolder.isLoaded(partA.frames[frame].imageId)) {
							CharacterRenderer.loadDefaults();
							partA = CharacterRenderer.defaultHead(this.slotKinds[slot]);
							break;
						}
					}
				}

				int centerX = this.originX + slot * (this.slotWidth + this.slotGap) + this.slotWidth / 2;
				if (!GameCanvas.isTouch) {
					int baseY = this.originY + this.slotHeight / 2 + 16;
					ImageCacheHolder.draw(g, partD.frames[CharacterRenderer.frameParts[0][3][0]].imageId, centerX + CharacterRenderer.frameParts[0][3][1] + partD.frames[CharacterRenderer.frameParts[0][3][0]].offsetX, baseY - CharacterRenderer.frameParts[0][3][2] + partD.frames[CharacterRenderer.frameParts[0][3][0]].offsetY, 0, 0);
					ImageCacheHolder.draw(g, partB.frames[CharacterRenderer.frameParts[0][1][0]].imageId, centerX + CharacterRenderer.frameParts[0][1][1] + partB.frames[CharacterRenderer.frameParts[0][1][0]].offsetX, baseY - CharacterRenderer.frameParts[0][1][2] + partB.frames[CharacterRenderer.frameParts[0][1][0]].offsetY, 0, 0);
					ImageCacheHolder.draw(g, partC.frames[CharacterRenderer.frameParts[0][2][0]].imageId, centerX + CharacterRenderer.frameParts[0][2][1] + partC.frames[CharacterRenderer.frameParts[0][2][0]].offsetX, baseY - CharacterRenderer.frameParts[0][2][2] + partC.frames[CharacterRenderer.frameParts[0][2][0]].offsetY, 0, 0);
					ImageCacheHolder.draw(g, partA.frames[CharacterRenderer.frameParts[0][0][0]].imageId, centerX + CharacterRenderer.frameParts[0][0][1] + partA.frames[CharacterRenderer.frameParts[0][0][0]].offsetX, baseY - CharacterRenderer.frameParts[0][0][2] + partA.frames[CharacterRenderer.frameParts[0][0][0]].offsetY, 0, 0);
					if (this.selected == slot) {
						textX = this.originX + slot * (this.slotWidth + this.slotGap) + this.slotWidth / 2;
						BitmapFont.large.drawString(g, new StringBuffer().append(Texts.slotInfoLabels[0]).append(": ").append(this.slotNames[slot]).toString(), textX, this.originY - 45, 2);
						BitmapFont.small.drawOutlined(g, new StringBuffer().append(Texts.slotInfoLabels[1]).append(": ").append(this.slotCounts[slot]).toString(), textX, this.originY - 28, 2, BitmapFont.border);
						BitmapFont.small.drawOutlined(g, this.slotDescriptions[slot], textX, this.originY - 16, 2, BitmapFont.border);
					}
				} else {
					int baseY = this.originY + this.slotHeight / 2 - 5;
					ImageCacheHolder.draw(g, partD.frames[CharacterRenderer.frameParts[0][3][0]].imageId, centerX + CharacterRenderer.frameParts[0][3][1] + partD.frames[CharacterRenderer.frameParts[0][3][0]].offsetX, baseY - CharacterRenderer.frameParts[0][3][2] + partD.frames[CharacterRenderer.frameParts[0][3][0]].offsetY, 0, 0);
					ImageCacheHolder.draw(g, partB.frames[CharacterRenderer.frameParts[0][1][0]].imageId, centerX + CharacterRenderer.frameParts[0][1][1] + partB.frames[CharacterRenderer.frameParts[0][1][0]].offsetX, baseY - CharacterRenderer.frameParts[0][1][2] + partB.frames[CharacterRenderer.frameParts[0][1][0]].offsetY, 0, 0);
					ImageCacheHolder.draw(g, partC.frames[CharacterRenderer.frameParts[0][2][0]].imageId, centerX + CharacterRenderer.frameParts[0][2][1] + partC.frames[CharacterRenderer.frameParts[0][2][0]].offsetX, baseY - CharacterRenderer.frameParts[0][2][2] + partC.frames[CharacterRenderer.frameParts[0][2][0]].offsetY, 0, 0);
					ImageCacheHolder.draw(g, partA.frames[CharacterRenderer.frameParts[0][0][0]].imageId, centerX + CharacterRenderer.frameParts[0][0][1] + partA.frames[CharacterRenderer.frameParts[0][0][0]].offsetX, baseY - CharacterRenderer.frameParts[0][0][2] + partA.frames[CharacterRenderer.frameParts[0][0][0]].offsetY, 0, 0);
					textX = this.originY + this.slotHeight / 2 + 5;
					BitmapFont.large.drawString(g, this.slotNames[slot], centerX, this.originY - 45, 2);
					String countText = new StringBuffer().append(Texts.slotInfoLabels[1]).append(": ").append(this.slotCounts[slot]).toString();
					textX = this.originY + this.slotHeight / 2 + 22;
					BitmapFont.small.drawString(g, countText, centerX, this.originY - 28, 2);
					if (GameCanvas.screenWidth > 200) {
						BitmapFont.small.drawString(g, this.slotDescriptions[slot], centerX, this.originY - 16, 2);
					}
				}
			}
		}

		super.paint(g);
	}

	public final void onCommand(final int eventId, final Object object) {
		switch (eventId) {
			case 1000:
				this.useSlot();
				break;
			case 1001:
				ConnectionManager.get().reset();
				GameCanvas.app.returnToLogin();
		}
	}
}
