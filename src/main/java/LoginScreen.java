/**
 * Runs the login menu as a column of labelled rows that the player moves through with keys or the
 * pointer. initScreen fills menuLabels and buttonGrid, and paint, update and handleInput read
 * them. Which buttonGrid row is used depends on whether userName and pendingUserName are empty.
 * The command that runs is buttonGrid[row][selectedIndex], either through centerCommand or
 * directly on a pointer release, and it lands in onCommand by id. Every pass of initScreen that
 * finishes ends with a "tmpusr" user name, a three-entry menu and no left soft key, and a chosen
 * server is stored under "indServer".
 */
public final class LoginScreen extends MenuScreen implements ActionListener {
    private int panelWidth;
    private int panelHeight;
    private int panelX;
    private int panelY;
    /**
     * Index of the highlighted row, and also the column into buttonGrid; -1 means no row is
     * highlighted.
     */
    private int selectedIndex = -1;
    /**
     * Static, so every instance shares it; initScreen rebuilds it each time, and its length bounds
     * the keyboard wrap in handleInput.
     */
    private static String[] menuLabels;
    /**
     * Both values are loaded when the class initialises; the static block below turns a null
     * result into "" so later equals and startsWith calls cannot throw.
     */
    public static String userName = Rms.loadString("");
    public static String password = Rms.loadString("pass");
    /** Account name that replaces userName at the next login. */
    public static String pendingUserName = "";
    /** Password that replaces password at the next login. */
    public static String pendingPassword = "";
    private static Command playButton = null;
    private static Command newUserButton = null;
    private static Command offlineButton = null;
    private static Command optionsButton = null;
    private static Command quitButton = null;
    /**
     * The row is picked by account state and the column by selectedIndex, so each row's order must
     * match the label order initScreen builds for that state.
     */
    private static Command[][] buttonGrid = null;

    static {
        if(userName == null) {
            userName = "";
        }

        if(password == null) {
            password = "";
        }
    }

    public LoginScreen() {
        // Starts with the first server, then switches to the saved "indServer" id if it matches an
        // entry; with serverIds {0}, a saved 0 selects host "offline" and any other value keeps
        // the default.
        GameCanvas.menu.selectedItem = ServerList.serverIds[0];
        GameMidlet.IP = ServerList.hosts[GameCanvas.menu.selectedItem];

        int _indServer = Rms.loadInt("indServer");
        for (int i = 0; i < ServerList.serverIds.length; i++){
            if (_indServer == ServerList.serverIds[i]){
                GameCanvas.menu.selectedItem = ServerList.serverIds[i];
                GameMidlet.IP = ServerList.hosts[i];
                break;
            }
        }
    }

    public final void initScreen() {
        if(Rms.loadInt("") == 0) {
            GameCanvas.settingOff = true;
        } else {
            GameCanvas.settingOff = false;
        }

        Backdrop.height = GameCanvas.screenHeight;
        // Background mode 2 always uses background 0; otherwise the type picked on the previous
        // initScreen is reused.
        if(GameCanvas.backgroundMode == 2) {
            GameCanvas.setBackground(0);
        } else {
            GameCanvas.setBackground(Scene.backgroundType);
        }

        super.initScreen();
        if(Backdrop.cache != null) {
            Backdrop.cache = null;
        }

        // The clock modulo 9 gives 0 to 8, and 5 and 6 are folded into 4; for example 1005 ms
        // gives 1005 % 9 = 6, so the type becomes 4. Types 5 and 6 therefore never appear.
        Scene.backgroundType = (byte)((int)(System.currentTimeMillis() % 9L));
        if(Scene.backgroundType == 5 || Scene.backgroundType == 6) {
            Scene.backgroundType = 4;
        }

        Backdrop.setup(true);
        Backdrop.scrollX = 100;
        this.panelWidth = 170;
        this.panelHeight = 175;
        // The panel is 170x175, or 126x160 on a 128-wide screen or one at most 208 tall.
        if(GameCanvas.screenWidth == 128 || GameCanvas.screenHeight <= 208) {
            this.panelWidth = 126;
            this.panelHeight = 160;
        }

        // Centres the panel; on a 240x320 screen panelX = 120 - 85 = 35 and panelY = 160 - 87 =
        // 73, and 320 > 250 leaves it unshifted.
        this.panelX = GameCanvas.screenWidth / 2 - this.panelWidth / 2;
        this.panelY = GameCanvas.screenHeight / 2 - this.panelHeight / 2;
        if(GameCanvas.screenHeight <= 250) {
            this.panelY -= 10;
        }

        super.rightCommand = new Command(Texts.rightSoftKey, GameCanvas.instance, 8885, (Object)null);
        super.leftCommand = new Command(Texts.leftSoftKey, GameCanvas.instance, 8886, (Object)null);
        // Touch screens start with nothing highlighted so the first tap chooses; key devices start
        // on row 0.
        this.selectedIndex = -1;
        if(!GameCanvas.isTouch) {
            this.selectedIndex = 0;
        }

        if(GameCanvas.isTouch && GameCanvas.screenWidth >= 320) {
            super.rightCommand.x = GameCanvas.screenWidth / 2 + 88;
        }

        // The static buttons survive across screens, so they are built only once; on touch screens
        // their labels are empty because the row itself is tapped.
        if(playButton == null) {
            playButton = new Command(GameCanvas.isTouch ? "" : Texts.select, this, 1000, (Object)null);
            newUserButton = new Command(GameCanvas.isTouch ? "" : Texts.select, this, 1001, (Object)null);
            optionsButton = new Command(GameCanvas.isTouch ? "" : Texts.select, this, 1002, (Object)null);
            offlineButton = new Command(GameCanvas.isTouch ? "" : Texts.select, this, 1003, (Object)null);
            quitButton = new Command(GameCanvas.isTouch ? "" : Texts.select, this, 1004, (Object)null);
            // Row 0: no saved or pending account
            // Row 1: saved or pending account, with the account entry first
            buttonGrid = new Command[][]{
                {playButton, newUserButton, optionsButton, quitButton},
                {offlineButton, playButton, newUserButton, optionsButton, quitButton}
            };
        }

        if((userName == null || userName.equals("")) && pendingUserName.equals("")) {
            // No saved or pending account
            menuLabels = new String[]{Texts.playItem, Texts.registerItem, Texts.serverItem, Texts.exitItem};
        } else {
            // Saved or pending account: the account entry comes first
            menuLabels = new String[]{Texts.accountItem, Texts.playItem, Texts.registerItem, Texts.serverItem, Texts.exitItem};
        }

        // Offline menu with three entries
        GameCanvas.menu.selectedItem = ServerList.serverIds[0];
        // Repeats the constructor's server lookup, so a server chosen since construction is picked
        // up again.
        GameMidlet.IP = ServerList.hosts[GameCanvas.menu.selectedItem];
        int _offlineIdx = Rms.loadInt("indServer");
        for (int i = 0; i < ServerList.serverIds.length; i++){
            if (_offlineIdx == ServerList.serverIds[i]){
                GameCanvas.menu.selectedItem = ServerList.serverIds[i];
                GameMidlet.IP = ServerList.hosts[i];
                // A name starting with "tmpusr" counts as offline in isOfflineUser, while paint
                // and update treat it as a present account and use row 1.
                userName = "tmpusr_offline";
                pendingUserName = "";
                menuLabels = new String[]{!KhanhNguyen9872SaveState.hasSaveData() ? "" : "", "", ""};
                // Both rows hold commands 1001, 1005 and 1006 in the same order, so the same three
                // actions apply whichever row is chosen; fresh Command objects are made on each
                // call.
                buttonGrid = new Command[][]{
                    {
                        new Command(Texts.select, this, 1001, null),
                        new Command(Texts.select, this, 1005, null),
                        new Command(Texts.select, this, 1006, null)
                    },
                    {
                        new Command(Texts.select, this, 1001, null),
                        new Command(Texts.select, this, 1005, null),
                        new Command(Texts.select, this, 1006, null)
                    }
                };
                // Dropping the left soft key leaves only the centre and right commands; the return
                // skips the random-ID step.
                super.leftCommand = null;
                return;
            }
        }
        
        // Store a random ID on first run
        if (Rms.loadString("random") == null) {
            // Reached only when no saved server matched, and the ID is written only if none is
            // stored yet.
            Rms.saveString("random", generateRandomId());
        }
        
        // No matching server saved: same offline menu
        userName = "tmpusr_offline";
        pendingUserName = "";
        menuLabels = new String[]{!KhanhNguyen9872SaveState.hasSaveData() ? "" : "", "", ""};
        buttonGrid = new Command[][]{
            {
                new Command(Texts.select, this, 1001, null),
                new Command(Texts.select, this, 1005, null),
                new Command(Texts.select, this, 1006, null)
            },
            {
                new Command(Texts.select, this, 1001, null),
                new Command(Texts.select, this, 1005, null),
                new Command(Texts.select, this, 1006, null)
            }
        };
        super.leftCommand = null;
    }

    public final void paint(GameGraphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.paintBackground(g);
        g.drawImage(Images.logo, GameCanvas.halfWidth - Images.logo.getWidth() / 2, this.panelY + 10 - Images.logo.getHeight() / 2, 0);
        // selectedItem indexes serverNames below, so -1 is turned into 0 first.
        if(GameCanvas.menu.selectedItem == -1) {
            GameCanvas.menu.selectedItem = 0;
        }

        // Rows start 35 px below the panel top, are 28 px tall and sit 35 px apart, leaving a 7 px
        // gap; row 2 starts at panelY + 105.
        int startY = this.panelY + 35;
        for (int i = 0; i < menuLabels.length; i++) {
            g.setColor(Painter.itemColor);
            g.fillRect(this.panelX + 10, startY + i * 35, this.panelWidth - 20, 28);
            Painter.drawFrame(this.panelX + 10, startY + i * 35, this.panelWidth - 20, 28, g);
            // The selected row is filled again in selectedColor over the normal fill.
            if (i == this.selectedIndex) {
                g.setColor(Painter.selectedColor);
                g.fillRect(this.panelX + 10, startY + i * 35, this.panelWidth - 20, 28);
                Painter.drawFrame(this.panelX + 10, startY + i * 35, this.panelWidth - 20, 28, g);
            }
            if (i < menuLabels.length) {
                // With no account, row 2 shows the server name; with an account, row 0 shows the
                // pending name, nothing for a "tmpusr" name, or ": " plus userName, and row 3
                // shows the server name when there is a fourth row.
                if (userName.equals("") && pendingUserName.equals("")) {
                    if (i == 2) {
                        Fonts.normal.drawString(g, menuLabels[i] + ServerList.serverNames[GameCanvas.menu.selectedItem], this.panelX + this.panelWidth / 2, startY + i * 35 + 8, 2);
                    } else {
                        Fonts.normal.drawString(g, menuLabels[i], this.panelX + this.panelWidth / 2, startY + i * 35 + 8, 2);
                    }
                } else {
                    if(i == 0) {
                        Fonts.normal.drawString(g, menuLabels[i] + (!pendingUserName.equals("") ? ": " + pendingUserName : (userName.startsWith("tmpusr") ? "" : ": " + userName)), this.panelX + this.panelWidth / 2, startY + i * 35 + 8, 2);
                    } else if(i == 3) {
                        Fonts.normal.drawString(g, menuLabels[i] + ServerList.serverNames[GameCanvas.menu.selectedItem], this.panelX + this.panelWidth / 2, startY + i * 35 + 8, 2);
                    } else {
                        Fonts.normal.drawString(g, menuLabels[i], this.panelX + this.panelWidth / 2, startY + i * 35 + 8, 2);
                    }
                }
            }
        }

        // Soft keys are drawn only while no dialog is open, so they do not show over it.
        if(GameCanvas.currentDialog == null) {
            Painter.paintCommands(g, super.leftCommand, super.centerCommand, super.rightCommand);
        }

        super.paint(g);
    }

    public final void update() {
        if(userName.equals("") && pendingUserName.equals("")) {
            // An index outside the row, such as -1 on touch, leaves the previous centerCommand in
            // place.
            if(this.selectedIndex >= 0 && this.selectedIndex < buttonGrid[0].length) {
                super.centerCommand = buttonGrid[0][this.selectedIndex];
            }
        } else if(this.selectedIndex >= 0 && this.selectedIndex < buttonGrid[1].length) {
            super.centerCommand = buttonGrid[1][this.selectedIndex];
        }

        // The backdrop scroll wraps back to 100 once it passes 3 × width + 100; on a 240-wide
        // screen that is after 820.
        ++Backdrop.scrollX;
        if(Backdrop.scrollX > GameCanvas.screenWidth * 3 + 100) {
            Backdrop.scrollX = 100;
        }

        super.update();
    }

    public final void handleInput() {
        // Keys 2 or 4 move up and wrap to the last row, and keys 8 or 6 move down and wrap to row
        // 0; up wins when both are held.
        if(!GameCanvas.keyPressed[2] && !GameCanvas.keyPressed[4]) {
            if(GameCanvas.keyPressed[8] || GameCanvas.keyPressed[6]) {
                ++this.selectedIndex;
                if(this.selectedIndex > menuLabels.length - 1) {
                    this.selectedIndex = 0;
                }
            }
        } else {
            --this.selectedIndex;
            if(this.selectedIndex < 0) {
                this.selectedIndex = menuLabels.length - 1;
            }
        }

        // The hit area is a fixed 175 px below the first row. A click picks row (pointerY − top) /
        // 35, so a press 80 px down selects row 2, and a press in a gap still maps to a row. A
        // release without a click reuses the current index.
        if(GameCanvas.pointerReleased && GameCanvas.isPointerIn(this.panelX + 10, this.panelY + 35, this.panelWidth - 10, 175)) {
            if(GameCanvas.pointerClicked) {
                this.selectedIndex = (GameCanvas.pointerY - (this.panelY + 35)) / 35;
            }

            if(userName.equals("") && pendingUserName.equals("")) {
                if(this.selectedIndex >= 0 && this.selectedIndex < buttonGrid[0].length) {
                    buttonGrid[0][this.selectedIndex].performAction();
                }
            } else if(this.selectedIndex >= 0 && this.selectedIndex < buttonGrid[1].length) {
                buttonGrid[1][this.selectedIndex].performAction();
            }
        }

        super.handleInput();
        // Keys are cleared after the base class has seen them, so one press moves the selection
        // once.
        GameCanvas.clearKeys();
    }

    /**
     * Connects when no connection is open, then prepares the login.
     */
    private static void connectOrRetry() {
        // A new connection is made only when none is open, but the login is prepared every time.
        if (!ConnectionManager.get().isConnected()) {
            GameCanvas.connect();
        }
        GameCanvas.prepareLogin();
    }

    /** True if current session is offline (temp user or no account). */
    public static boolean isOfflineUser() {
        // A null name returns false instead of throwing.
        return userName != null && (userName.startsWith("tmpusr") || userName.equals(""));
    }

    /** Generate a random 12-digit ID by concatenating 12 random digits. Leading zeros are kept. */
    public static String generateRandomId() {
        // Each of the twelve passes appends the decimal text of one Util.random call.
        String id = "";
        for (int i = 0; i < 12; i++) {
            String digit = Integer.toString(Util.random(0, 9));
            id = id + digit;
        }
        return id;
    }

    public final void onCommand(int id, Object obj) {
        switch(id) {
        case 1000:
            // A "tmpusr" account first gets a yes/no dialog, where yes goes to 10001 and no sends
            // 8882 to GameCanvas; an empty name skips the dialog.
            if(isOfflineUser() && !userName.equals("")) {
                GameCanvas.showYesNo(Texts.tempAccountNotice, new Command(Texts.accountItem, this, 10001, (Object)null), new Command(Texts.cancel, GameCanvas.instance, 8882, (Object)null));
                return;
            }
            connectOrRetry();
            ServerMessenger.getInstance().login("-1", "12345", "2.1.7");
            return;
        case 1001:
            // With save data the login is sent at once; otherwise a message dialog appears whose
            // select button fires 1007, which clears the screen and sends the same login.
            if (KhanhNguyen9872SaveState.hasSaveData()) {
                GameCanvas.clearScreen();
                connectOrRetry();
                ServerMessenger.getInstance().login("-1", "12345", "2.1.7");
                return;
            } else {
                GameCanvas.messageDialog.setInfo("", null, new Command(Texts.select, this, 1007, null), null);
                GameCanvas.currentDialog = GameCanvas.messageDialog;
            }
            return;
        case 1007:
            GameCanvas.clearScreen();
            connectOrRetry();
            ServerMessenger.getInstance().login("-1", "12345", "2.1.7");
            return;
        case 1002:
            ElementList list = new ElementList();

            for(int idx = 0; idx < ServerList.serverIds.length; ++idx) {
                // Each entry's id is 20000 plus its position, so position 0 gives 20000, which the
                // default branch decodes.
                list.addElement(new Command(ServerList.serverNames[ServerList.serverIds[idx]], this, 20000 + idx, (Object)null));
            }
            
            GameCanvas.menu.open(list);

            // On key devices the cursor returns to the saved server, unless the stored value is
            // -1.
            if(Rms.loadInt("indServer") != -1 && !GameCanvas.isTouch) {
                GameCanvas.menu.selectedItem = Rms.loadInt("indServer");
            }
            return;
        case 1003:
            // Pending credentials are moved into userName and password and saved before the login,
            // so the login uses them.
            connectOrRetry();
            // Apply pending account if exists
            if(!pendingUserName.equals("")) {
                userName = pendingUserName;
                password = pendingPassword;
                pendingUserName = "";
                pendingPassword = "";
                Rms.saveString("", userName);
                Rms.saveString("pass", password);
            }
            ServerMessenger.getInstance().login(userName, password, "2.1.7");
            return;
        case 1004:
            // Availability is read before reset, resetGame and clearDialogs tear down the session.
            boolean hadConn = ServerList.isAvailable();
            ConnectionManager.get().reset();
            GameCanvas.resetGame();
            GameCanvas.clearDialogs();
            GameCanvas.showMessage(hadConn ? new String(new char[]{}) : new String(new char[]{}), 8882);
            return;
        case 1005:
            // Shows whatever text the save backup call returns, with 8882 as the dialog's command.
            GameCanvas.showMessage(KhanhNguyen9872.backupSave(), 8882);
            return;
        case 1006:
            GameCanvas.showMessage(KhanhNguyen9872.restoreSave(), 8882);
            // After a restore, the connection flags are cleared so the next connect call gets past
            // its early returns.
            ConnectionManager.get().connected = false;
            ConnectionManager.get().connecting = false;
            ConnectionManager.reconnectEnabled = false;
            return;
        case 10001:
            connectOrRetry();
            // The login goes out with fixed arguments before the pending account is applied, so
            // the pending name only affects later logins.
            ServerMessenger.getInstance().login("-1", "12345", "2.1.7");
            if(!pendingUserName.equals("")) {
                userName = pendingUserName;
                password = pendingPassword;
                pendingUserName = "";
                pendingPassword = "";
                Rms.saveString("", userName);
                Rms.saveString("pass", password);
            }
            return;
        case 10004:
            // The dialog is closed before the register screen is shown.
            GameCanvas.currentDialog = null;
            GameCanvas.registerScreen.show();
            return;
        default:
            // Handle server selection
            if (id >= 20000 && id < 20000 + ServerList.serverIds.length) {
                int serverIndex = id - 20000;
                int indServer = ServerList.serverIds[serverIndex];
                GameCanvas.menu.showing = false;
                GameMidlet.IP = ServerList.hosts[indServer];
                GameMidlet.PORT = ServerList.ports[indServer];
                GameMidlet.serverLogin = ServerList.serverLogins[indServer];
                Rms.saveInt("indServer", indServer);
            }
            return;
        }
    }
}
