/*
 * Runs a first-person 3D vehicle game on a MIDP GameCanvas. A worker thread started by start()
 * loops in run(): it reads key states into nine shared slots, checks the network link, calls
 * renderFrame(), then sleeps to hold a frame rate. renderFrame() either paints and drives the menu
 * through the static ScreenManager, or moves the M3G camera over the loaded World, renders it and
 * draws the HUD into a back buffer that flushGraphics() rotates for landscape modes. connect()
 * resets play state and loads a world offline or from server scripts run by a ForthInterpreter,
 * whose LoadWorld and Connect words call back into this class. Multiplayer uses a static JGroups
 * channel: up() keeps the peer map in step with membership views and routes messages, while
 * broadcast() and sendToPeer() send.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.RayIntersection;
import javax.microedition.m3g.World;

import org.jgroups.Channel;
import org.jgroups.ChannelException;
import org.jgroups.Event;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.UpHandler;
import org.jgroups.View;
import org.jgroups.protocols.TUNNEL;
import org.jgroups.stack.IpAddress;
import org.jgroups.stack.Protocol;
import org.jgroups.stack.ProtocolStack;

public final class BattleCanvas extends GameCanvas implements Runnable, UpHandler {
    /**
     * Compared in connect() with the text fetched from the server's app-id page; any difference
     * marks this client out of date.
     */
    private String appId = "YOUR_APP_ID";
    /**
     * Once set, each later online connect on this instance fails before any fetch is made.
     */
    private boolean outOfDate = false;
    /**
     * Keyed by each member address's string form; replaced wholesale on every membership view in
     * up().
     */
    private PeerMap peers = null;
    /**
     * Set from the peer map when the channel reports the local address, and null until then.
     */
    static PeerConnection localPlayer = null;
    /**
     * Above zero means online play; see isOnline().
     */
    private static int networkLevel = 0;
    private static JChannel channel = null;
    /**
     * Runs server and offline script text; the constructor registers the LoadWorld and Connect
     * words on it.
     */
    private ForthInterpreter commandProcessor = new ForthInterpreter();
    private boolean running = false;
    private GameMidlet midlet = null;
    public static ScoreTable scoreTable = new ScoreTable();
    /**
     * Slots 0 to 8 are logical keys filled by run() from the game keys: renderFrame() and
     * placeCamera() read 0 as the range/zoom key, 1 and 2 as elevation, 3 and 4 as turning, 5 as
     * screenshot, 6 as menu toggle and 7 and 8 as movement.
     */
    private static boolean[] keyDown = new boolean[9];
    /**
     * True only in the frame where the matching keyDown slot flipped, in either direction.
     */
    private static boolean[] keyChanged = new boolean[9];
    /**
     * Milliseconds a key has been down, grown by one frame time per frame and reset to zero on
     * release.
     */
    private static long[] keyHeldTime = new long[9];
    private static ScreenManager screenManager = null;
    /**
     * Duration of the last frame, never below 1 so it can divide in computeStepSize(); it starts
     * at 1 before any frame is timed.
     */
    private static long frameTimeMillis = 1L;
    /**
     * Replaced with 24 by the constructor; run() sleeps to aim at 1000/targetFps ms per frame.
     */
    private static int targetFps = 30;
    /**
     * Multiplier that turns a step size into pixels of sky scroll: 3 normally and 1 in rangefinder
     * mode, set by updateCamera().
     */
    private static int stepScale = 3;
    /**
     * Degrees of heading or tilt per step unit: 3 normally and 0.3 in rangefinder mode, so aiming
     * is ten times finer there.
     */
    public static float turnSpeed = 3.0f;
    /**
     * Seconds per frame once run() has timed a frame, so movement scales with frame time; 40 ms
     * frames give 0.04.
     */
    public static float moveScale = 0.1f;
    /**
     * Loaded once when the class initializes; it stays null if loading fails, since loadImage()
     * returns null then.
     */
    private static Image2D cloudImage = loadImage("/clouds.png");
    private SkyBackground skyBackground;
    private boolean crosshairHidden = false;
    private Vector overlays = new Vector();
    private static Image crosshairSmall = null;
    private static Image crosshairLarge = null;
    private Image infoBoxImage = null;
    /**
     * Off-screen image all drawing goes to; in landscape its width and height are swapped relative
     * to the canvas, and flushGraphics() rotates it onto the screen.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    private Graphics3D graphics3D;
    private World world;
    private static Camera camera = null;
    /**
     * Derived each frame in renderFrame() from heading in degrees; placeCamera() uses the sine and
     * cosine as the movement direction.
     */
    private float headingRad = 0.0f;
    private float sinHeading = 0.0f;
    private float cosHeading = 0.0f;
    float heading = 0.0f;
    /**
     * Camera pitch in degrees; key input keeps it near the range −10 to 20 while not zoomed.
     */
    private float tilt = 0.0f;
    /**
     * Height above the ground used only in the zoomed view, kept between 5 and 30 by
     * raiseElevation() and lowerElevation().
     */
    private float cameraDistance = 22.5f;
    private boolean controlsSwapped = false;
    private boolean landscape = false;
    private boolean landscapeFlipped = false;
    private boolean rangeFinderMode = false;
    /**
     * The zoomed view looks straight down from cameraDistance above the ground, with no sky
     * background.
     */
    static boolean zoomed = false;
    /**
     * Starts true, so the canvas opens on the menu.
     */
    private static boolean menuMode = true;
    /**
     * Set while key 0 is down so the view change happens once, on release.
     */
    private boolean rangeKeyPending = false;
    /**
     * Set from outside the render thread; run() acts on it at the start of the next frame.
     */
    private boolean orientationPending;
    private CameraPanner cameraPanner = new CameraPanner(this);
    private ElevationControl elevationControl = new ElevationControl(this);
    public float score = 0.0f;
    public float lastScore = 0.0f;
    /**
     * Appended to by renderFrame() each frame and cleared by drawHud() after drawing.
     */
    private String hudTopLine;
    private String hudBottomLine;
    private int screenHeight;
    private int screenWidth;
    /**
     * Filled by loadWorld() from lights labelled spawn_point; placeCamera(true) picks one at
     * random when online.
     */
    private Vector spawnPoints = null;

    public static ScreenManager getScreenManager() {
        return BattleCanvas.screenManager;
    }

    public final int getScreenHeight() {
        return this.screenHeight;
    }

    public final int getScreenWidth() {
        return this.screenWidth;
    }

    public final World getWorld() {
        return this.world;
    }

    /**
     * Closes the static channel before dropping the world, so ending a game also leaves the
     * network session.
     */
    public final void unloadWorld() {
        closeChannel();
        this.world = null;
    }

    public final void toggleControlSwap() {
        this.controlsSwapped = !this.controlsSwapped;
    }

    /**
     * Mode 0 is portrait, 1 landscape and 2 flipped landscape; other values leave the flags as
     * they were. The back buffer is not rebuilt here.
     */
    public final void setOrientation(final int orient) {
        System.out.println(this.getClass().toString() + " setting orient to mode " + orient);
        switch (orient) {
            case 0: {
                this.landscape = false;
                this.landscapeFlipped = false;
                break;
            }
            case 1: {
                this.landscape = true;
                this.landscapeFlipped = false;
                break;
            }
            case 2: {
                this.landscape = true;
                this.landscapeFlipped = true;
                break;
            }
        }
    }

    /**
     * Only raises a flag; run() then steps through the three modes and rebuilds buffers on the
     * render thread between frames.
     */
    public final void requestOrientationChange() {
        this.orientationPending = true;
    }

    public final int getControlSwapState() {
        if (!this.controlsSwapped) {
            return 0;
        }
        return 1;
    }

    /**
     * Inverse of setOrientation(): returns 0, 1 or 2 from the two flags.
     */
    public final int getOrientationMode() {
        if (!this.landscape) {
            return 0;
        }
        if (!this.landscapeFlipped) {
            return 1;
        }
        return 2;
    }

    /**
     * Rebuilds the back buffer for the current orientation. In landscape the buffer is as wide as
     * the canvas is tall, and screenWidth and screenHeight describe the buffer rather than the
     * canvas; for example, a 240×320 canvas gives a 320×240 buffer.
     */
    private void createBackBuffer() {
        if (this.landscape) {
            this.backBuffer = Image.createImage(this.getHeight(), this.getWidth());
            this.screenHeight = this.getWidth();
            this.screenWidth = this.getHeight();
        }
        else {
            this.backBuffer = Image.createImage(this.getWidth(), this.getHeight());
            this.screenWidth = this.getWidth();
            this.screenHeight = this.getHeight();
        }
        this.backGraphics = this.backBuffer.getGraphics();
        // On devices whose default font makes this menu label wider than 128 px, the buffer
        // switches to the small system font.
        if (Font.getDefaultFont().stringWidth("Disable Network") > 128) {
            this.backGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        }
    }

    public final GameMidlet getMidlet() {
        return this.midlet;
    }

    /**
     * Registers the script words before any script can run. Full-screen mode is set before
     * createBackBuffer() so the buffer takes the full-screen size. The screen manager is static,
     * so each construction replaces it.
     */
    public BattleCanvas(final int w, final GameMidlet m) {
        super(true);
        this.graphics3D = null;
        this.world = null;
        // Overrides the field's initial 30.
        BattleCanvas.targetFps = 24;
        this.midlet = m;
        this.commandProcessor.registerWord("LoadWorld", new LoadWorldCommand(this));
        this.commandProcessor.registerWord("Connect", new ConnectCommand(this));
        BattleCanvas.screenManager = new ScreenManager(this);
        this.setFullScreenMode(true);
        this.createBackBuffer();
    }

    /**
     * Overrides GameCanvas.getGraphics(), so every caller that draws through it hits the back
     * buffer and not the screen.
     */
    public final Graphics getGraphics() {
        return this.backGraphics;
    }

    /**
     * Copies the back buffer onto the real canvas graphics and then flushes. Landscape buffers are
     * drawn rotated 270 degrees and flipped landscape ones 90 degrees, so the game's top edge
     * meets a different side of the display. A failed draw is printed and the flush still runs.
     */
    public final void flushGraphics() {
        try {
            if (this.landscape) {
                if (!this.landscapeFlipped) {
                    super.getGraphics().drawRegion(this.backBuffer, 0, 0, this.getHeight(), this.getWidth(), Sprite.TRANS_ROT270, 0, 0, 0);
                }
                else {
                    super.getGraphics().drawRegion(this.backBuffer, 0, 0, this.getHeight(), this.getWidth(), Sprite.TRANS_ROT90, 0, 0, 0);
                }
            }
            else {
                super.getGraphics().drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        catch (Exception e) {
            System.out.println(e.toString());
        }
        super.flushGraphics();
    }

    /**
     * Resets score, view and camera state, then loads a world. Online, it shows a connecting
     * message, drops any old channel, checks the app id and runs the server's connect script,
     * whose text may use the LoadWorld and Connect words. Offline, it loads the bundled map and
     * leaves the menu. Failures are caught, and online ones also show an error screen.
     */
    public final void connect() {
        try {
            this.score = 0.0f;
            this.lastScore = 0.0f;
            this.headingRad = 0.0f;
            this.sinHeading = 0.0f;
            this.cosHeading = 0.0f;
            this.heading = 0.0f;
            this.tilt = 0.0f;
            this.cameraDistance = 22.5f;
            this.rangeFinderMode = false;
            BattleCanvas.zoomed = false;
            // Camera and world are cleared so nothing from the last game survives a script that
            // loads no world; spawn points start empty and loadWorld() adds to them.
            BattleCanvas.camera = null;
            this.world = null;
            this.spawnPoints = new Vector();
            String commands = "";
            if (this.isOnline()) {
                this.getGraphics().fillRect(0, 0, this.screenWidth, this.screenHeight);
                drawText(this.getGraphics(), "Connecting...", this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.TOP, false);
                // Flushed at once because the fetches below block this thread.
                this.flushGraphics();
                if (BattleCanvas.channel != null) {
                    this.closeChannel();
                }
                if (this.outOfDate) {
                    throw new Exception("Your client software is out of date. Please visit the game-site.example web-site to upgrade.");
                }
                final String result = GameMidlet.fetchText("/bp_app_id.php");
                // compareTo is zero only for identical strings, so any extra character in the
                // reply counts as a mismatch and sets outOfDate.
                if (result.compareTo(this.appId) != 0) {
                    this.outOfDate = true;
                    throw new Exception("Your client software is out of date. Please visit the game-site.example web-site to upgrade.");
                }
                this.peers = new PeerMap(this);
                final String serverCommands = GameMidlet.fetchText("/bp_connect.php");
                this.commandProcessor.interpret(serverCommands);
            }
            else {
                // Offline script text naming the bundled map followed by the LoadWorld word.
                commands = "C\" /ymap.m3g\" LoadWorld ";
                this.commandProcessor.interpret(commands);
                setMenuMode(false);
            }
            // These need a loaded world and its camera; placeCamera(true) gives a random heading
            // and, online, a spawn point.
            this.createSkyBackground();
            this.updateCamera();
            this.placeCamera(true);
        }
        catch (Exception e) {
            if (this.isOnline()) {
                e.printStackTrace();
                BattleCanvas.screenManager.show(new ErrorScreen(e.toString(), "A network error has occured."));
            }
            System.out.println(e.toString());
        }
    }

    /**
     * Overlays stay in the list until their draw() returns true; see drawHud().
     */
    public final void addOverlay(final Overlay o) {
        this.overlays.addElement(o);
    }

    /**
     * Size changes are ignored; the back buffer is rebuilt only on orientation changes.
     */
    public final void sizeChanged(final int w, final int h) {
    }

    /**
     * Copies the world's active camera into the static field and sets its projection. Rangefinder
     * mode gets a 20-degree field of view with slow turning; otherwise it is 80 degrees. Both use
     * the screen's aspect ratio and clip planes 0.01 to 50. It is called every frame, so mode
     * changes take effect at once, and it does nothing without a world.
     */
    private void updateCamera() {
        if (this.world == null) {
            return;
        }
        BattleCanvas.camera = this.world.getActiveCamera();
        if (this.rangeFinderMode) {
            BattleCanvas.stepScale = 1;
            BattleCanvas.turnSpeed = 0.3f;
            BattleCanvas.camera.setPerspective(20.0f, this.screenWidth / (float)this.screenHeight, 0.01f, 50.0f);
        }
        else {
            BattleCanvas.stepScale = 3;
            BattleCanvas.turnSpeed = 3.0f;
            BattleCanvas.camera.setPerspective(80.0f, this.screenWidth / (float)this.screenHeight, 0.01f, 50.0f);
        }
    }

    /**
     * Loads the first World in the file into this.world, then turns each zero-intensity Light
     * directly under it into a spawn point or a WorldModel. The model table is fetched from the
     * server when online or built from three fixed entries offline; each entry is script text
     * keyed by the light's colour value. Returns false after logging on any exception.
     */
    private boolean loadWorld(final String filename) {
        try {
            final Object3D[] all = Loader.load(filename);
            for (int i = 0; i < all.length; ++i) {
                if (all[i] instanceof World) {
                    this.world = (World)all[i];
                    break;
                }
            }
            String spawns = "";
            if (this.isOnline()) {
                spawns += GameMidlet.fetchText("/bp_model_switch.php");
            }
            else {
                // Each entry compares a copy of the colour key with its number and, on a match,
                // pushes a label, a model file and five numbers for the pops below.
                spawns = "DUP 16711680 = IF C\" Tank\" C\" /tank.m3g\" 30952 1 15 200 70 THEN ";
                spawns += "DUP 65280 = IF C\" Jeep\" C\" /fjeep.m3g\" 15 1 5 2 75 THEN ";
                spawns += "DUP 255 = IF C\" X-Plane\" C\" /heli.m3g\" 22 1 10 14 90 THEN ";
            }
            for (int child = 0; child < this.world.getChildCount(); ++child) {
                if (this.world.getChild(child) instanceof Light) {
                    final Light light = (Light)this.world.getChild(child);
                    // Only lights with zero intensity act as markers; lit lights stay as plain
                    // lighting.
                    if (light.getIntensity() == 0.0f) {
                        WorldModel model = null;
                        System.out.println("Attempting to create model type: " + light.getColor());
                        // A fresh interpreter for each light means one light's leftover stack
                        // cannot reach the next.
                        final String modelrun = " 0SP " + light.getColor() + " " + spawns;
                        final ForthInterpreter interpreter = new ForthInterpreter();
                        interpreter.interpret(modelrun);
                        boolean autoAlign = true;
                        // Values pop in reverse push order. For the offline first entry, that
                        // gives winDiameter 70/1000 = 0.07, simSpeed 200/10000 = 0.02, hitPoints
                        // 15, autoAlign on, the model node's user ID 30952, and then the two
                        // strings.
                        final float winDiameter = interpreter.popInt() / 1000.0f;
                        // An empty stack after the first pop means the script left only one value,
                        // and the light gets neither a model nor a spawn point.
                        if (!interpreter.stack.isEmpty()) {
                            final float simSpeed = interpreter.popInt() / 10000.0f;
                            final int hitPoints = interpreter.popInt();
                            if (interpreter.popInt() == 0) {
                                autoAlign = false;
                            }
                            final int userId = interpreter.popInt();
                            final String file = interpreter.getString(interpreter.popInt()).trim();
                            final String label = interpreter.getString(interpreter.popInt()).trim();
                            // Labels are trimmed and compared ignoring case, so " Spawn_Point "
                            // also makes a spawn point.
                            if (label.equalsIgnoreCase("spawn_point")) {
                                final SpawnPoint spawn = new SpawnPoint(light);
                                this.spawnPoints.addElement(spawn);
                            }
                            else {
                                model = new WorldModel();
                                model.init(light, label, file, userId, autoAlign, hitPoints, simSpeed, winDiameter, this);
                            }
                        }
                        if (model != null) {
                            System.out.println("Created model: " + model.label);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            System.out.println("Loading error!");
            logError(e);
            return false;
        }
        return true;
    }

    /**
     * Returns the first object of the M3G file cast to Image2D, or null with a printed message if
     * loading or the cast fails.
     */
    public static Image2D loadImage(final String filename) {
        Image2D newImage = null;
        try {
            final Object3D[] loadedTextures = Loader.load(filename);
            newImage = (Image2D)loadedTextures[0];
        }
        catch (Exception e) {
            System.out.println("Cannot make image from " + filename);
            System.out.println(e.toString());
        }
        return newImage;
    }

    /**
     * Builds a sky sized to the current buffer and installs it as the world background; run()
     * calls it again after orientation changes so the sky matches the new size.
     */
    private void createSkyBackground() {
        this.skyBackground = new SkyBackground(BattleCanvas.cloudImage, this.screenWidth, this.screenHeight);
        this.world.setBackground(this.skyBackground.background);
    }

    /**
     * Passes delta to the NodeBehavior user object of each direct child of the world.
     * renderFrame() passes 10 on entering the zoomed view and 0.1 on leaving it.
     */
    private void updateNodes(final float delta) {
        for (int i = 0; i < this.world.getChildCount(); ++i) {
            final Node node = this.world.getChild(i);
            if (node.getUserObject() instanceof NodeBehavior) {
                final NodeBehavior behavior = (NodeBehavior)node.getUserObject();
                behavior.update(delta);
            }
        }
    }

    /**
     * Posts the last score to a ResultScreen in either screen slot, shown as the score times 10
     * truncated, so 12.37 gives 123. When that value reaches the table's threshold while the table
     * has no space, it goes straight back to the menu. Otherwise it calls show(null) and shows a
     * congratulation screen first. Both paths unload the world, which also closes the channel.
     */
    public final void finishGame() {
        if (BattleCanvas.screenManager.screen instanceof ResultScreen) {
            ResultScreen.setMessage("Last Game:" + (int)(this.score * 10.0f));
        }
        if (BattleCanvas.screenManager.overlayScreen instanceof ResultScreen) {
            ResultScreen.setMessage("Last Game:" + (int)(this.score * 10.0f));
        }
        if ((int)(this.score * 10.0f) >= BattleCanvas.scoreTable.getThreshold() && !BattleCanvas.scoreTable.hasSpace()) {
            this.unloadWorld();
            setMenuMode(true);
            return;
        }
        System.out.println("New top score");
        BattleCanvas.screenManager.show(null);
        BattleCanvas.screenManager.show(new MessageScreen("Congratulations!"));
        this.unloadWorld();
        setMenuMode(true);
    }

    /**
     * The text gets a black shadow 1 px up and left, unless inverted is set. The text itself is
     * always white.
     */
    public static void drawText(final Graphics g, final String text, final int x, final int y, final int anchor, final boolean inverted) {
        if (!inverted) {
            g.setColor(0);
            g.drawString(text, x - 1, y - 1, anchor);
        }
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the crosshair, overlays, the two HUD lines and the bottom score row onto g, then
     * clears the HUD lines for the next frame. Any exception is logged, and drawing for that frame
     * stops there.
     */
    private void drawHud(final Graphics g) {
        try {
            // The zoomed view shows a caret at the centre instead of a crosshair image;
            // rangefinder mode uses the large image.
            if (!this.crosshairHidden) {
                if (!BattleCanvas.zoomed) {
                    if (this.rangeFinderMode) {
                        g.drawImage(BattleCanvas.crosshairLarge, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    else {
                        g.drawImage(BattleCanvas.crosshairSmall, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                else {
                    drawText(g, "^", this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.TOP, false);
                }
            }
            if (this.overlays.size() > 0) {
                for (int i = 0; i < this.overlays.size(); ++i) {
                    final Overlay curOverlay = (Overlay)this.overlays.elementAt(i);
                    if (curOverlay.draw(g)) {
                        // Removing at i and stepping i back keeps the following overlay from being
                        // skipped.
                        this.overlays.removeElementAt(i);
                        --i;
                    }
                }
            }
            if (!BattleCanvas.zoomed) {
                final int[] yOffset = { 3, 16 };
                int align = 0;
                // Screens wider than 240 px get a box image behind the text, lower text rows (8
                // and 25 instead of 3 and 16) and unshadowed text.
                if (this.screenWidth > 240) {
                    if (this.infoBoxImage == null) {
                        // Loaded on first use and kept for later frames.
                        this.infoBoxImage = Image.createImage("/dbox.png");
                    }
                    g.drawImage(this.infoBoxImage, this.screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
                    yOffset[0] = 8;
                    yOffset[1] = 25;
                    align = 1;
                }
                g.setColor(0xFFFFFF);
                if (this.rangeFinderMode) {
                    drawText(g, "Rangefinder", this.screenWidth / 2, yOffset[0], Graphics.HCENTER | Graphics.TOP, align != 0);
                    final RayIntersection rangeInfo = new RayIntersection();
                    // The local player's node is made unpickable during the centre-screen pick, so
                    // the reading passes its own vehicle; picking is turned back on afterwards.
                    if (BattleCanvas.localPlayer != null) {
                        BattleCanvas.localPlayer.getNode().setPickingEnable(false);
                    }
                    if (this.world.pick(-1, 0.5f, 0.5f, BattleCanvas.camera, rangeInfo)) {
                        int distance = (int)(rangeInfo.getDistance() * 15000.0f);
                        distance = (int)(distance / (rangeInfo.getDistance() / 75.0f));
                        int range = (int)(distance * (rangeInfo.getDistance() / 75.0f));
                        final int errorMargin = (int)(rangeInfo.getDistance() * 15000.0f / 75.0f);
                        String rval = "";
                        // The margin is 200 times the pick distance, so a distance of 0.01 gives 2
                        // and adds the tilde; any margin of at least 1 gets it.
                        if (errorMargin > 0) {
                            rval += "~";
                        }
                        rval += range + "m +/-" + errorMargin;
                        drawText(g, rval, this.screenWidth / 2, yOffset[1], Graphics.HCENTER | Graphics.TOP, align != 0);
                    }
                    else {
                        drawText(g, "N/A", this.screenWidth / 2, yOffset[1], Graphics.HCENTER | Graphics.TOP, align != 0);
                    }
                    if (BattleCanvas.localPlayer != null) {
                        BattleCanvas.localPlayer.getNode().setPickingEnable(true);
                    }
                }
                else {
                    drawText(g, this.hudTopLine, this.screenWidth / 2, yOffset[0], Graphics.HCENTER | Graphics.TOP, align != 0);
                    drawText(g, this.hudBottomLine, this.screenWidth / 2, yOffset[1], Graphics.HCENTER | Graphics.TOP, align != 0);
                }
            }
            // Connected play shows kills and deaths; otherwise the running and last scores are
            // shown times 10, as in finishGame().
            if (this.isConnected()) {
                drawText(g, "Kills +" + Integer.toString(BattleCanvas.localPlayer.getKills()), 2, this.screenHeight - 16, Graphics.TOP | Graphics.LEFT, false);
                drawText(g, "Deaths +" + Integer.toString(BattleCanvas.localPlayer.getDeaths()), this.screenWidth - 1, this.screenHeight - 16, Graphics.TOP | Graphics.RIGHT, false);
            }
            else {
                drawText(g, "Total +" + Integer.toString((int)(this.score * 10.0f)), 2, this.screenHeight - 16, Graphics.TOP | Graphics.LEFT, false);
                drawText(g, "Last +" + Integer.toString((int)(this.lastScore * 10.0f)), this.screenWidth - 1, this.screenHeight - 16, Graphics.TOP | Graphics.RIGHT, false);
            }
            // renderFrame() appends to these each frame, so clearing them here keeps them from
            // growing.
            this.hudTopLine = "";
            this.hudBottomLine = "";
        }
        catch (Exception e) {
            logError(e);
        }
    }

    /**
     * Runs one frame. It toggles menu mode on release of key 6, then either paints the menu and
     * feeds keys to the current screen, or updates peers, handles the range, turn and elevation
     * keys, places and renders the camera, and draws the HUD. For a dead local player it also
     * draws the respawn countdown. The frame ends with flushGraphics().
     */
    private void renderFrame() {
        // Release edge: the key is up now but changed this frame.
        if (!BattleCanvas.keyDown[6] && BattleCanvas.keyChanged[6]) {
            setMenuMode(!isMenuMode());
            // The menu never sees this release, so its last keys must not keep the key as down.
            BattleCanvas.screenManager.lastKeys[6] = false;
        }
        if (isMenuMode()) {
            final Graphics g = this.getGraphics();
            final ScreenManager manager = BattleCanvas.screenManager;
            final boolean[] keys = BattleCanvas.keyDown;
            // With no screen set yet, a ResultScreen is shown by default.
            if (manager.screen == null) {
                manager.screen = new ResultScreen();
            }
            g.setColor(0xCCCCCC);
            g.fillRect(0, 0, manager.canvas.getScreenWidth(), manager.canvas.getScreenHeight());
            // Taller screens get a darker band, inset at top and bottom by a sixth of the extra
            // height; at 160 px the margin is (160−128)/6 = 5, so the band runs from y 5 for 150
            // px.
            if (manager.canvas.getScreenHeight() > 128) {
                final int margin = (manager.canvas.getScreenHeight() - 128) / 6;
                g.setColor(0xAAAAAA);
                g.fillRect(0, margin, manager.canvas.getScreenWidth(), manager.canvas.getScreenHeight() - margin * 2);
            }
            g.drawImage(ScreenManager.backgroundImage, manager.canvas.getScreenWidth() / 2, manager.canvas.getScreenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            g.setColor(0);
            // The title is drawn in black and then in red 1 px down and right, giving a shadowed
            // red title 47 px above the centre.
            g.drawString(manager.screen.getTitle(), manager.canvas.getScreenWidth() / 2, manager.canvas.getScreenHeight() / 2 - 47, Graphics.HCENTER | Graphics.BOTTOM);
            g.setColor(0xFF0000);
            g.drawString(manager.screen.getTitle(), manager.canvas.getScreenWidth() / 2 + 1, manager.canvas.getScreenHeight() / 2 + 1 - 47, Graphics.HCENTER | Graphics.BOTTOM);
            manager.screen.paint(g, manager.canvas);
            // Keys act on release; a key held past 300 ms also repeats its action.
            if (manager.keysInitialized) {
                for (int i = 0; i < manager.lastKeys.length; ++i) {
                    if (manager.lastKeys[i]) {
                        if (!keys[i]) {
                            manager.handleKey(i);
                        }
                        long held;
                        // The repeat count is the hold time divided by 600, and it is spent within
                        // this single frame; held for 1300 ms, a key gets two more handleKey()
                        // calls each frame. pressTime is checked again before each call, so a
                        // handler that sets it to zero ends the repeats.
                        if (manager.pressTime > 0L && (held = System.currentTimeMillis() - manager.pressTime) > 300L) {
                            long repeats = held / 600L;
                            while (repeats-- > 0L) {
                                if (manager.pressTime > 0L) {
                                    manager.handleKey(i);
                                }
                            }
                        }
                    }
                    else if (keys[i]) {
                        // A fresh press starts the hold timer; one pressTime is shared by all
                        // keys.
                        manager.pressTime = System.currentTimeMillis();
                    }
                }
            }
            manager.keysInitialized = true;
            // After this copy, lastKeys mirrors this frame's keys, so the next frame can detect
            // releases.
            for (int i = 0; i < manager.lastKeys.length; ++i) {
                manager.lastKeys[i] = keys[i];
            }
        }
        else {
            if (this.isConnected()) {
                // Each peer's position is advanced before the camera and the render use the world.
                final Enumeration ids = this.peers.keys();
                while (ids.hasMoreElements()) {
                    final String id = ids.nextElement().toString();
                    final PeerConnection thePeer = this.peers.getPeer(id);
                    thePeer.updatePosition();
                }
            }
            final Graphics g = this.getGraphics();
            try {
                this.headingRad = (float)Math.toRadians(this.heading);
                this.sinHeading = (float)Math.sin(this.headingRad);
                this.cosHeading = (float)Math.cos(this.headingRad);
                // Key 5 starts a screenshot only in the normal view, with the crosshair shown and
                // no pan under way; pan(0, 0) and a 100 ms pause come before the task is created.
                if (BattleCanvas.keyDown[5] && !this.isCrosshairHidden() && !this.cameraPanner.isActive() && !BattleCanvas.zoomed) {
                    this.cameraPanner.pan(0.0f, 0.0f);
                    Thread.sleep(100L);
                    new ScreenshotTask(loadImage("/shot.png"), this);
                }
                this.updateCamera();
                // Key 0 cycles the view on release: normal, then rangefinder, then zoomed, then
                // normal again. With the crosshair hidden, rangefinder just turns off. Entering
                // zoomed drops the sky background and calls updateNodes(10); leaving restores the
                // sky and calls updateNodes(0.1).
                if (BattleCanvas.keyDown[0]) {
                    this.rangeKeyPending = true;
                }
                else if (this.rangeKeyPending) {
                    if (!this.rangeFinderMode && !BattleCanvas.zoomed) {
                        this.rangeFinderMode = true;
                    }
                    else if (this.rangeFinderMode && !this.isCrosshairHidden()) {
                        this.rangeFinderMode = false;
                        BattleCanvas.zoomed = true;
                        this.world.setBackground(null);
                        this.updateNodes(10.0f);
                    }
                    else if (this.isCrosshairHidden()) {
                        this.rangeFinderMode = false;
                    }
                    else {
                        BattleCanvas.zoomed = false;
                        this.world.setBackground(this.skyBackground.getBackground());
                        this.updateNodes(0.1f);
                    }
                    this.rangeKeyPending = false;
                }
                final RayIntersection rayHit = new RayIntersection();
                final float[] camOrigin = new float[3];
                getCamera().getTranslation(camOrigin);
                // Casts a ray straight up from z = −1000 below the camera to find the ground. On a
                // hit, the HUD shows the camera's x and y cut to two decimals, so 12.3456 gives
                // 12.34, and the ground normal times 100 as integers.
                if (this.world.pick(-1, camOrigin[0], camOrigin[1], -1000.0f, 0.0f, 0.0f, 1.0f, rayHit)) {
                    final float x = (int)(camOrigin[0] * 100.0f) / 100.0f;
                    this.hudTopLine += "Lat " + x + "  Long ";
                    final float y = (int)(camOrigin[1] * 100.0f) / 100.0f;
                    this.hudTopLine += y;
                    this.hudBottomLine += "Cant " + (int)(rayHit.getNormalX() * 100.0f) + ",";
                    this.hudBottomLine += (int)(rayHit.getNormalY() * 100.0f) + ",";
                    this.hudBottomLine += (int)(rayHit.getNormalZ() * 100.0f);
                    // Orientation is rebuilt from scratch each frame: heading about the z axis,
                    // then, in the normal view, tilt about the horizontal axis (cos h, sin h, 0)
                    // plus ground alignment. The zoomed view uses a fixed −90 degrees about that
                    // axis instead.
                    getCamera().setOrientation(this.heading, 0.0f, 0.0f, 1.0f);
                    if (!BattleCanvas.zoomed) {
                        getCamera().preRotate(this.tilt, this.cosHeading, this.sinHeading, 0.0f);
                        NodeBehavior.alignCamera(getCamera(), rayHit);
                    }
                    else {
                        getCamera().preRotate(-90.0f, this.cosHeading, this.sinHeading, 0.0f);
                    }
                }
                // Turn is +1 for key 4 (key 3 when swapped) and −1 for the other key, with a step
                // that grows with hold time. At 40 ms frames, a key held for 80 ms gives step 2,
                // which turns 6 degrees and scrolls the sky 6 px in normal mode.
                int turn = 0;
                if ((BattleCanvas.keyDown[4] && !this.controlsSwapped) || (BattleCanvas.keyDown[3] && this.controlsSwapped)) {
                    turn = 1;
                    if (this.controlsSwapped) {
                        final float scale = computeStepSize(BattleCanvas.keyHeldTime[3]);
                        this.heading += scale * BattleCanvas.turnSpeed;
                        this.skyBackground.scroll((int)(scale * BattleCanvas.stepScale));
                    }
                    else {
                        final float scale = computeStepSize(BattleCanvas.keyHeldTime[4]);
                        this.heading += scale * BattleCanvas.turnSpeed;
                        this.skyBackground.scroll((int)(scale * BattleCanvas.stepScale));
                    }
                }
                else if ((BattleCanvas.keyDown[4] && this.controlsSwapped) || (BattleCanvas.keyDown[3] && !this.controlsSwapped)) {
                    turn = -1;
                    if (this.controlsSwapped) {
                        final float scale = computeStepSize(BattleCanvas.keyHeldTime[4]);
                        this.heading -= scale * BattleCanvas.turnSpeed;
                        this.skyBackground.unscroll((int)(scale * BattleCanvas.stepScale));
                    }
                    else {
                        final float scale = computeStepSize(BattleCanvas.keyHeldTime[3]);
                        this.heading -= scale * BattleCanvas.turnSpeed;
                        this.skyBackground.unscroll((int)(scale * BattleCanvas.stepScale));
                    }
                }
                // Peers are told only when either turn key changes, with one of three command
                // codes for no turn, positive turn or negative turn.
                if (this.isConnected() && (BattleCanvas.keyChanged[4] || BattleCanvas.keyChanged[3])) {
                    if (turn == 0) {
                        BattleCanvas.localPlayer.sendCommand((char)6);
                    }
                    else if (turn > 0) {
                        BattleCanvas.localPlayer.sendCommand((char)4);
                    }
                    else {
                        BattleCanvas.localPlayer.sendCommand((char)5);
                    }
                }
                // Elevation keys are ignored while a movement key (7 or 8) is down or
                // elevationControl is still moving. Raising needs tilt of at most 20 and lowering
                // at least −10, except when zoomed, where the keys change cameraDistance instead.
                if ((!BattleCanvas.keyDown[7] && !BattleCanvas.keyDown[8]) && !this.elevationControl.isMoving()) {
                    if (((BattleCanvas.keyDown[2] && !this.controlsSwapped) || (BattleCanvas.keyDown[1] && this.controlsSwapped))
                            && (this.tilt <= 20.0f || BattleCanvas.zoomed)) {
                        if (this.controlsSwapped) {
                            this.raiseElevation(BattleCanvas.keyHeldTime[1]);
                        }
                        else {
                            this.raiseElevation(BattleCanvas.keyHeldTime[2]);
                        }
                    }
                    else if (((BattleCanvas.keyDown[2] && this.controlsSwapped) || (BattleCanvas.keyDown[1] && !this.controlsSwapped))
                            && (this.tilt >= -10.0f || BattleCanvas.zoomed)) {
                        if (this.controlsSwapped) {
                            this.lowerElevation(BattleCanvas.keyHeldTime[2]);
                        }
                        else {
                            this.lowerElevation(BattleCanvas.keyHeldTime[1]);
                        }
                    }
                    // One step can overshoot the limits, so tilt past them is pushed back by
                    // elevationControl.
                    if (!BattleCanvas.zoomed) {
                        if (this.tilt > 20.0f) {
                            this.elevationControl.move(-1);
                        }
                        else if (this.tilt < -10.0f) {
                            this.elevationControl.move(1);
                        }
                    }
                }
                // While the crosshair is hidden, the camera is not moved this frame.
                if (!this.isCrosshairHidden()) {
                    this.placeCamera(false);
                }
                (this.graphics3D = Graphics3D.getInstance()).bindTarget(g, true, Graphics3D.ANTIALIAS | Graphics3D.DITHER | Graphics3D.TRUE_COLOR);
                this.graphics3D.render(this.world);
            }
            catch (Exception e) {
                logError(e);
            }
            finally {
                this.graphics3D.releaseTarget();
            }
            this.drawHud(this.getGraphics());
            // The countdown shows whole seconds left of 5000 ms after death; 3200 ms after death
            // it shows 1 second. Past 5000 ms the local player respawns.
            if (this.isConnected() && !BattleCanvas.localPlayer.isAlive()) {
                final long dt = BattleCanvas.localPlayer.getDeathTime();
                this.getGraphics().setColor(0);
                this.getGraphics().fillRect(0, 0, this.getScreenWidth(), this.getScreenHeight());
                drawText(this.getGraphics(), "You have died!", this.screenWidth / 2, this.screenHeight / 2 - 16, Graphics.HCENTER | Graphics.TOP, false);
                drawText(this.getGraphics(), "Deploying in:", this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.TOP, false);
                drawText(this.getGraphics(), (int)((5000L - dt) / 1000L) + " seconds", this.screenWidth / 2, this.screenHeight / 2 + 16, Graphics.HCENTER | Graphics.TOP, false);
                if (dt > 5000L) {
                    BattleCanvas.localPlayer.respawn();
                }
            }
        }
        this.flushGraphics();
    }

    /**
     * Converts key hold time into frames' worth of motion: hold time divided by the last frame
     * time, with hold time capped at 1200 ms. At 40 ms frames, 200 ms gives 5 and any hold past
     * 1200 ms gives 30.
     */
    public static float computeStepSize(final long millis) {
        float step = 0.0f;
        if (millis < 1200L) {
            step += millis / (float)BattleCanvas.frameTimeMillis;
        }
        else {
            step += 1200.0f / BattleCanvas.frameTimeMillis;
        }
        return step;
    }

    /**
     * In the normal view, raises tilt by step × turnSpeed and, when the sky scrolls vertically,
     * moves its crop up 3 px per unit of step × stepScale. When zoomed, it brings the camera
     * closer by half a step, but not below 5. A zero hold time uses a step of 1 and also clamps
     * tilt at 20.
     */
    public final void raiseElevation(final long millis) {
        if (!BattleCanvas.zoomed) {
            float step = 0.0f;
            if (millis == 0L) {
                step = computeStepSize(BattleCanvas.frameTimeMillis);
            }
            else {
                step = computeStepSize(millis);
            }
            this.tilt += step * BattleCanvas.turnSpeed;
            final SkyBackground sky = this.skyBackground;
            final int amount = (int)(step * BattleCanvas.stepScale);
            if (sky.verticalScroll) {
                sky.background.setCrop(sky.background.getCropX(), sky.background.getCropY() - amount * 3, sky.cropWidth, sky.cropHeight);
            }
        }
        else if (this.cameraDistance > 5.0f) {
            this.cameraDistance -= computeStepSize(millis) * 0.5f;
            if (this.cameraDistance < 5.0f) {
                this.cameraDistance = 5.0f;
            }
        }
        if (millis == 0L && this.tilt > 20.0f) {
            this.tilt = 20.0f;
        }
    }

    /**
     * Mirror of raiseElevation(): tilt goes down, the sky crop moves down and, in the zoomed view,
     * camera distance grows to at most 30. A zero hold time clamps tilt at −10.
     */
    public final void lowerElevation(final long millis) {
        if (!BattleCanvas.zoomed) {
            float step = 0.0f;
            if (millis == 0L) {
                step = computeStepSize(BattleCanvas.frameTimeMillis);
            }
            else {
                step = computeStepSize(millis);
            }
            this.tilt -= step * BattleCanvas.turnSpeed;
            final SkyBackground sky = this.skyBackground;
            final int amount = (int)(step * BattleCanvas.stepScale);
            if (sky.verticalScroll) {
                sky.background.setCrop(sky.background.getCropX(), sky.background.getCropY() + amount * 3, sky.cropWidth, sky.cropHeight);
            }
        }
        else if (this.cameraDistance < 30.0f) {
            this.cameraDistance += computeStepSize(millis) * 0.5f;
            if (this.cameraDistance > 30.0f) {
                this.cameraDistance = 30.0f;
            }
        }
        if (millis == 0L && this.tilt < -10.0f) {
            this.tilt = -10.0f;
        }
    }

    /**
     * Moves the static camera in x and y by the given amounts times moveScale, so speed follows
     * frame time.
     */
    public static void panCamera(final float x, final float y) {
        BattleCanvas.camera.translate(BattleCanvas.moveScale * x, BattleCanvas.moveScale * y, 0.0f);
    }

    /**
     * Moves the camera along the heading with keys 7 and 8, sets its height from the ground found
     * by an upward ray from z = −1000, and nudges it away from close obstacles and steep slopes
     * through cameraPanner. With jump it first picks a random heading and, online, a random spawn
     * point. When no ground lies under the new spot, the camera goes back to where it was.
     */
    public final void placeCamera(final boolean jump) {
        final float[] camLocation = { 0.0f, 0.0f, 0.0f };
        if (jump) {
            final Random prng = new Random();
            this.heading = prng.nextInt(360);
            if (this.isOnline()) {
                // Online this needs at least one spawn point, since nextInt throws when given
                // zero.
                final SpawnPoint sp = (SpawnPoint)this.spawnPoints.elementAt(prng.nextInt(this.spawnPoints.size()));
                sp.node.getTranslation(camLocation);
                final float xOffset = (float)(RandomUtil.next() - 0.5f * BattleCanvas.moveScale * 10.0f);
                final float yOffset = (float)(RandomUtil.next() - 0.5f * BattleCanvas.moveScale * 10.0f);
                BattleCanvas.camera.setTranslation(camLocation[0] + xOffset, camLocation[1] + yOffset, camLocation[2]);
            }
        }
        // camLocation now holds the starting position, which is used to undo the move if no ground
        // is found.
        BattleCanvas.camera.getTranslation(camLocation);
        if (!this.cameraPanner.isActive()) {
            // Key 8 moves along (−sin h, cos h) and key 7 the opposite way. Either key adds 5 ×
            // moveScale to the score, levels the tilt and leaves rangefinder mode. Command codes
            // go to peers only on the press edge, and another code goes out when both keys are
            // released.
            if (BattleCanvas.keyDown[8]) {
                if (BattleCanvas.keyChanged[8] && this.isConnected()) {
                    BattleCanvas.localPlayer.sendCommand((char)3);
                }
                this.score += BattleCanvas.moveScale * 5.0f;
                panCamera(-1.0f * this.sinHeading, this.cosHeading);
                this.tilt = 0.0f;
                if (this.rangeFinderMode) {
                    this.rangeFinderMode = false;
                }
            }
            else if (BattleCanvas.keyDown[7]) {
                if (BattleCanvas.keyChanged[7] && this.isConnected()) {
                    BattleCanvas.localPlayer.sendCommand((char)2);
                }
                this.score += BattleCanvas.moveScale * 5.0f;
                panCamera(this.sinHeading, -1.0f * this.cosHeading);
                this.tilt = 0.0f;
                if (this.rangeFinderMode) {
                    this.rangeFinderMode = false;
                }
            }
            else if ((BattleCanvas.keyChanged[7] || BattleCanvas.keyChanged[8]) && this.isConnected()) {
                BattleCanvas.localPlayer.sendCommand((char)1);
            }
        }
        final RayIntersection h = new RayIntersection();
        final float[] movedLocation = { 0.0f, 0.0f, 0.0f };
        BattleCanvas.camera.getTranslation(movedLocation);
        // A unit upward ray from z = −1000 hits the ground at distance d, so the ground is at z =
        // d − 1000. The camera sits 0.09 above that, or cameraDistance + 0.09 when zoomed; ground
        // at z 2 gives d = 1002 and a camera z of 2.09.
        if (this.world.pick(-1, movedLocation[0], movedLocation[1], -1000.0f, 0.0f, 0.0f, 1.0f, h)) {
            if (BattleCanvas.zoomed) {
                BattleCanvas.camera.setTranslation(movedLocation[0], movedLocation[1], h.getDistance() - 1000.0f + this.cameraDistance + 0.09f);
            }
            else {
                BattleCanvas.camera.setTranslation(movedLocation[0], movedLocation[1], h.getDistance() - 1000.0f + 0.09f);
            }
            if (this.isConnected()) {
                BattleCanvas.localPlayer.getNode().setPickingEnable(false);
            }
            final RayIntersection sight = new RayIntersection();
            // Picks at the screen centre along the view with the local node unpickable. The hit
            // distance times the ray's magnitude gives the world distance, and under 0.04 the
            // camera is panned back against the heading.
            if (this.world.pick(-1, 0.5f, 0.5f, this.world.getActiveCamera(), sight)) {
                final float[] ray = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
                sight.getRay(ray);
                final float worldDistance = sight.getDistance() * VectorMath.magnitude(ray[0], ray[1], ray[2], ray[3], ray[4], ray[5]);
                if (worldDistance < 0.04f) {
                    final float amount = 0.04f;
                    this.cameraPanner.pan(this.sinHeading / BattleCanvas.moveScale * amount, -1.0f * this.cosHeading / BattleCanvas.moveScale * amount);
                }
            }
            if (this.isConnected()) {
                BattleCanvas.localPlayer.getNode().setPickingEnable(true);
            }
            // A ground normal with z below 0.6 counts as steep. It adds 10 × moveScale to the
            // score and, if ground exists one unit along the normal's x and y, pans the camera
            // that way.
            if (h.getNormalZ() < 0.6f) {
                this.score += BattleCanvas.moveScale * 10.0f;
                final RayIntersection alternateNormal = new RayIntersection();
                if (this.world.pick(-1, movedLocation[0] + h.getNormalX(), movedLocation[1] + h.getNormalY(), -1000.0f, 0.0f, 0.0f, 1.0f, alternateNormal)) {
                    this.cameraPanner.pan(h.getNormalX() / BattleCanvas.moveScale, h.getNormalY() / BattleCanvas.moveScale);
                }
            }
        }
        else {
            // No ground was found: the starting position is restored and pan(0, 0) is called.
            BattleCanvas.camera.setTranslation(camLocation[0], camLocation[1], camLocation[2]);
            this.cameraPanner.pan(0.0f, 0.0f);
        }
    }

    /**
     * running is set before the thread starts, so the loop does not exit at once.
     */
    public final void start() {
        final Thread thread = new Thread(this);
        this.running = true;
        thread.start();
    }

    /**
     * Frame loop on its own thread, ending only when running turns false. Each pass applies a
     * pending orientation change, maps keys, checks the network link, renders, times the frame and
     * sleeps. An exception in a pass closes the channel, unloads the world and shows an error
     * screen, and then the loop goes on.
     */
    public final void run() {
        while (this.running) {
            try {
                final long frameTimeStart = System.currentTimeMillis();
                if (this.orientationPending) {
                    this.orientationPending = false;
                    // Steps from portrait to landscape to flipped landscape and back to portrait,
                    // then rebuilds the buffer and, with a world loaded, the sky and camera for
                    // the new size.
                    if (this.landscape && this.landscapeFlipped) {
                        this.landscape = !this.landscape;
                        this.landscapeFlipped = !this.landscapeFlipped;
                    }
                    else if (this.landscape && !this.landscapeFlipped) {
                        this.landscapeFlipped = !this.landscapeFlipped;
                    }
                    else {
                        this.landscape = !this.landscape;
                    }
                    this.createBackBuffer();
                    if (this.world != null) {
                        this.createSkyBackground();
                        this.updateCamera();
                        this.placeCamera(false);
                    }
                }
                final int keyStates = this.getKeyStates();
                // Physical keys are remapped so each logical slot keeps its meaning on the rotated
                // screen; for example, in landscape LEFT feeds slot 1, which comes from UP in
                // portrait.
                if (this.landscape) {
                    if (this.landscapeFlipped) {
                        if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                            setKeyState(1, true);
                        }
                        else {
                            setKeyState(1, false);
                        }
                        if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                            setKeyState(2, true);
                        }
                        else {
                            setKeyState(2, false);
                        }
                        if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
                            setKeyState(3, true);
                        }
                        else {
                            setKeyState(3, false);
                        }
                        if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                            setKeyState(4, true);
                        }
                        else {
                            setKeyState(4, false);
                        }
                        if ((keyStates & GameCanvas.GAME_B_PRESSED) != 0) {
                            setKeyState(8, true);
                        }
                        else {
                            setKeyState(8, false);
                        }
                        if ((keyStates & GameCanvas.GAME_A_PRESSED) != 0) {
                            setKeyState(7, true);
                        }
                        else {
                            setKeyState(7, false);
                        }
                    }
                    else {
                        if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                            setKeyState(1, true);
                        }
                        else {
                            setKeyState(1, false);
                        }
                        if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                            setKeyState(2, true);
                        }
                        else {
                            setKeyState(2, false);
                        }
                        if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                            setKeyState(3, true);
                        }
                        else {
                            setKeyState(3, false);
                        }
                        if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
                            setKeyState(4, true);
                        }
                        else {
                            setKeyState(4, false);
                        }
                        if ((keyStates & GameCanvas.GAME_A_PRESSED) != 0) {
                            setKeyState(8, true);
                        }
                        else {
                            setKeyState(8, false);
                        }
                        if ((keyStates & GameCanvas.GAME_B_PRESSED) != 0) {
                            setKeyState(7, true);
                        }
                        else {
                            setKeyState(7, false);
                        }
                    }
                    if ((keyStates & GameCanvas.GAME_C_PRESSED) != 0) {
                        setKeyState(6, true);
                    }
                    else {
                        setKeyState(6, false);
                    }
                    if ((keyStates & GameCanvas.GAME_D_PRESSED) != 0) {
                        setKeyState(5, true);
                    }
                    else {
                        setKeyState(5, false);
                    }
                }
                else {
                    if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
                        setKeyState(1, true);
                    }
                    else {
                        setKeyState(1, false);
                    }
                    if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                        setKeyState(2, true);
                    }
                    else {
                        setKeyState(2, false);
                    }
                    if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                        setKeyState(3, true);
                    }
                    else {
                        setKeyState(3, false);
                    }
                    if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                        setKeyState(4, true);
                    }
                    else {
                        setKeyState(4, false);
                    }
                    if ((keyStates & GameCanvas.GAME_A_PRESSED) != 0) {
                        setKeyState(5, true);
                    }
                    else {
                        setKeyState(5, false);
                    }
                    if ((keyStates & GameCanvas.GAME_B_PRESSED) != 0) {
                        setKeyState(6, true);
                    }
                    else {
                        setKeyState(6, false);
                    }
                    if ((keyStates & GameCanvas.GAME_C_PRESSED) != 0) {
                        setKeyState(7, true);
                    }
                    else {
                        setKeyState(7, false);
                    }
                    if ((keyStates & GameCanvas.GAME_D_PRESSED) != 0) {
                        setKeyState(8, true);
                    }
                    else {
                        setKeyState(8, false);
                    }
                }
                // FIRE feeds slot 0 in every orientation.
                if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                    setKeyState(0, true);
                }
                else {
                    setKeyState(0, false);
                }
                if (BattleCanvas.channel != null && BattleCanvas.channel.isOpen()) {
                    // The bottom protocol of the stack is the tunnel to the router.
                    final ProtocolStack protocolStack = BattleCanvas.channel.getProtocolStack();
                    // If the tunnel at the end of this walk reports it is not connected, the
                    // channel is closed and the menu is shown with an error.
                    Protocol p = (Protocol)protocolStack.getProtocols().firstElement();
                    final Vector stack = new Vector();
                    while (p != null) {
                        stack.addElement(p);
                        p = p.getDownProtocol();
                    }
                    final TUNNEL tunnel = (TUNNEL)stack.elementAt(stack.size() - 1);
                    if (!tunnel.isConnected()) {
                        this.closeChannel();
                        BattleCanvas.screenManager.show(new ErrorScreen("Connection to server was lost. Try again later.", "A network error has occured."));
                        setMenuMode(true);
                    }
                }
                this.renderFrame();
                final long frameTimeEnd = System.currentTimeMillis();
                // frameTimeMillis covers input, the network check and rendering but not the sleep;
                // moveScale follows it in seconds.
                BattleCanvas.frameTimeMillis = Math.max(1L, frameTimeEnd - frameTimeStart);
                BattleCanvas.moveScale = BattleCanvas.frameTimeMillis / 1000.0f;
                try {
                    // Aims at 1000/targetFps ms per frame but never sleeps less than 30 ms. At 24
                    // fps the budget is 41 ms, so a 15 ms frame sleeps 30 and a 5 ms frame sleeps
                    // 36.
                    final long targetMillis = 1000 / BattleCanvas.targetFps - BattleCanvas.frameTimeMillis;
                    if (targetMillis > 30L) {
                        Thread.sleep(targetMillis);
                    }
                    else {
                        Thread.sleep(30L);
                    }
                }
                catch (Exception ex) {}
            }
            catch (Exception e) {
                this.closeChannel();
                this.unloadWorld();
                e.printStackTrace();
                BattleCanvas.screenManager.show(new ErrorScreen("You may submit a problem report including phone make/model and service provider at game-site.example. " + e.toString(), "An error has occured."));
                logError(e);
            }
        }
    }

    /**
     * Prints the message, the exception itself and its stack trace, and the caller carries on.
     */
    private static void logError(final Exception e) {
        System.out.println(e.getMessage());
        System.out.println(e);
        e.printStackTrace();
    }

    /**
     * Called once per slot per frame. A key still down adds the last frame time to its hold time,
     * a new press starts at one frame time, and a release sets it to zero. keyChanged marks a flip
     * since the last frame. At 40 ms frames, three frames held give 40, 80 and 120.
     */
    private static void setKeyState(final int keyType, final boolean pushed) {
        if (pushed && BattleCanvas.keyDown[keyType]) {
            BattleCanvas.keyHeldTime[keyType] += BattleCanvas.frameTimeMillis;
        }
        else if (pushed) {
            BattleCanvas.keyHeldTime[keyType] = BattleCanvas.frameTimeMillis;
        }
        else {
            BattleCanvas.keyHeldTime[keyType] = 0L;
        }
        if (BattleCanvas.keyDown[keyType] != pushed) {
            BattleCanvas.keyChanged[keyType] = true;
        }
        else {
            BattleCanvas.keyChanged[keyType] = false;
        }
        BattleCanvas.keyDown[keyType] = pushed;
    }

    /**
     * Returns true in every case after showing a NoticeScreen.
     */
    protected static boolean showNotice(final String message) {
        BattleCanvas.screenManager.show(new NoticeScreen(message));
        return true;
    }

    /**
     * Returns at once when there is no channel, so repeated calls do nothing. Otherwise it
     * disconnects before closing and drops the static reference, so isConnected() turns false.
     */
    public static void closeChannel() {
        if (BattleCanvas.channel == null) {
            return;
        }
        BattleCanvas.channel.disconnect();
        BattleCanvas.channel.close();
        BattleCanvas.channel = null;
    }

    /**
     * Builds a JGroups protocol string with TUNNEL listed first, at the bottom, then failure
     * detection, unicast and SMACK, and connects to the named group. It only acts when no channel
     * exists, so switching groups needs closeChannel() first. Events from the stack come to up().
     */
    final void joinChannel(final String router, final String port, final String channel) throws ChannelException {
        if (BattleCanvas.channel == null) {
            String prot_stack = "TUNNEL(router_host=" + router + ";router_port=" + port + "):";
            // FD, not FD_SIMPLE: FD_SIMPLE's heartbeat waits for its answer on the stack's timer
            // thread and swallows the interrupt that stops it, so a lost router hung disconnect().
            prot_stack += "FD(timeout=3000;max_tries=5;shun=false):";
            prot_stack += "UNICAST(timeout=5000,10000,15000;use_gms=false;min_threshold=10;window_size=20):";
            prot_stack += "SMACK(timeout=5000,10000,15000;max_xmits=20;print_local_addr=true)";
            System.err.println(" prot is " + prot_stack);
            BattleCanvas.channel = new JChannel(prot_stack);
            // LOCAL set to false keeps the channel from delivering this member's own messages back
            // to it; SUSPECT set to true asks for suspect events.
            BattleCanvas.channel.setOpt(Channel.LOCAL, new Boolean(false));
            BattleCanvas.channel.setOpt(Channel.SUSPECT, new Boolean(true));
            BattleCanvas.channel.setUpHandler(this);
            BattleCanvas.channel.connect(channel);
        }
    }

    /**
     * Event types handled: a membership view change, an incoming message, and the local player's
     * address.
     */
    public final void up(final Event event) {
        final int eventtype = event.getType();
        System.err.println(" event is " + event);
        System.err.println(" eventtype is " + eventtype);
        switch (eventtype) {
            // Builds a new peer map from the view. Members already known keep their
            // PeerConnection, while new ones get one from the host and port split at the first
            // colon of the address string. Peers missing from the view have their nodes removed
            // from the world before the map is swapped.
            case Event.VIEW_CHANGE: {
                final Vector newPeerDetails = new Vector();
                final View v = (View)event.getArg();
                final PeerMap newPeers = new PeerMap(this);
                for (final Enumeration e = v.getMembers().elements(); e.hasMoreElements(); ) {
                    final String idString = e.nextElement().toString();
                    final int portStart = idString.indexOf(':');
                    final String port = idString.substring(portStart + 1);
                    final String host = idString.substring(0, portStart);
                    // A member whose PeerConnection cannot be made is left out of the new map.
                    try {
                        PeerConnection peer = null;
                        if (this.peers.containsKey(idString)) {
                            System.out.println("Peer '" + idString + "' exists");
                            peer = this.peers.getPeer(idString);
                        }
                        else {
                            System.out.println("Peer '" + idString + "' not found!  Making new ConnectedPeer object.");
                            newPeerDetails.addElement(idString);
                            peer = new PeerConnection(host, port);
                        }
                        newPeers.put(idString, peer);
                    }
                    catch (Exception ex) {}
                }
                for (final Enumeration e = this.peers.keys(); e.hasMoreElements(); ) {
                    final String idString = e.nextElement().toString();
                    if (!newPeers.containsKey(idString)) {
                        final PeerConnection origPeer = this.peers.getPeer(idString);
                        this.world.removeChild(origPeer.getNode());
                    }
                }
                this.peers = newPeers;
                for (int i = 0; i < newPeerDetails.size(); ++i) {
                    System.out.println("Sending my position to new peer #" + i);
                    final PeerConnection p = this.peers.getPeer(newPeerDetails.elementAt(i));
                    // New peers are told at once whether the local player is dead (9) or alive (0).
                    if (BattleCanvas.localPlayer != null && !BattleCanvas.localPlayer.isAlive()) {
                        p.sendCommand((char)9);
                    }
                    else {
                        p.sendCommand((char)0);
                    }
                }
                System.out.println("View changed, server now has " + this.peers.size() + " player(s).");
                break;
            }
            // The payload goes to the peer keyed by the sender's address string; any throwable,
            // such as from an unknown sender, is caught and the message dropped.
            case Event.MSG: {
                try {
                    System.err.println(event.getArg());
                    final Message msg = (Message)event.getArg();
                    System.err.println(this.getClass().toString() + " got message from " + msg.getSrc() + ": " + new String(msg.getBuffer()));
                    this.peers.getPeer(msg.getSrc().toString()).receive(msg.getBuffer());
                    break;
                }
                catch (Throwable ex2) {
                    break;
                }
            }
            // Marks the peer matching this member's own address as host and makes it the local
            // player; nothing happens if no peer matches yet.
            case Event.SET_LOCAL_ADDRESS: {
                final IpAddress addr = (IpAddress)event.getArg();
                final PeerConnection p = this.peers.findPeer(addr);
                if (p != null) {
                    p.setHost(true);
                    BattleCanvas.localPlayer = p;
                    break;
                }
                break;
            }
        }
    }

    /**
     * A null destination sends to the whole group. Returns false when there is no channel or the
     * send throws.
     */
    public static boolean broadcast(final byte[] data) {
        if (BattleCanvas.channel != null) {
            try {
                final Message msg = new Message(null, null, data);
                BattleCanvas.channel.send(msg);
                return true;
            }
            catch (Exception e) {
                logError(e);
                return false;
            }
        }
        return false;
    }

    /**
     * Sends to one peer's address, with the same return rules as broadcast().
     */
    public static boolean sendToPeer(final PeerConnection peer, final byte[] data) {
        if (BattleCanvas.channel != null) {
            try {
                final Message msg = new Message(peer.getAddress(), null, data);
                BattleCanvas.channel.send(msg);
                return true;
            }
            catch (Exception e) {
                logError(e);
                return false;
            }
        }
        return false;
    }

    public static void setNetworkLevel(final int netLevel) {
        BattleCanvas.networkLevel = netLevel;
    }

    public static int getNetworkLevel() {
        return BattleCanvas.networkLevel;
    }

    private static boolean isOnline() {
        if (BattleCanvas.networkLevel > 0) {
            return true;
        }
        return false;
    }

    /**
     * True only while a channel exists and is open.
     */
    public static boolean isConnected() {
        if (BattleCanvas.channel != null) {
            return BattleCanvas.channel.isOpen();
        }
        return false;
    }

    public static Camera getCamera() {
        return BattleCanvas.camera;
    }

    /**
     * Leaving the menu loads the two crosshair images on first use; a load failure is ignored and
     * leaves them null. The flag is static and read by renderFrame() each frame.
     */
    protected static void setMenuMode(final boolean mode) {
        if (!mode && BattleCanvas.crosshairSmall == null) {
            try {
                BattleCanvas.crosshairSmall = Image.createImage("/xhair_sm.png");
                BattleCanvas.crosshairLarge = Image.createImage("/xhair_lg.png");
            }
            catch (IOException e) {}
        }
        if (mode && BattleCanvas.screenManager == null) {
            BattleCanvas.screenManager.show(new ResultScreen());
        }
        BattleCanvas.menuMode = mode;
    }

    private static boolean isMenuMode() {
        return BattleCanvas.menuMode;
    }

    public final void setCrosshairHidden(final boolean hidden) {
        this.crosshairHidden = hidden;
    }

    private boolean isCrosshairHidden() {
        return this.crosshairHidden;
    }

    /**
     * Package-level access to the private interpreter and to loadWorld(), for code outside this
     * class.
     */
    static ForthInterpreter getCommandHandler(BattleCanvas canvas) { return canvas.commandProcessor; }
    static boolean loadWorldFor(BattleCanvas canvas, String filename) { return canvas.loadWorld(filename); }
}
