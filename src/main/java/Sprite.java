import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

// Image wrapper with pre-scaled frames, plus the static runtime of the game:
// main loop, screens and menus, input, resources, record stores and music.
public final class Sprite {

    private Image image;
    // Pre-scaled copies of the image, keyed by scale percentage in frameIds.
    private Image[] frames;
    private int[] frameIds;
    // Low 12 bits width, next 12 bits height, top 8 bits "loaded by" marks.
    private int flags;
    public static final boolean[] enabledFlags = new boolean[3];
    private static GameCanvas canvas;
    public static DRAGON midlet;
    private static int idleThreshold = 0;
    public static Thread[] threads = new Thread[6];
    public static int threadSlot;
    public static Object[] threadArgs;
    private static boolean needsRepaint = true;
    private static boolean paused = true;
    private static boolean pauseRequested = false;
    public static Display display;
    public static int screenHeight;
    public static int screenWidth;
    private static int halfWidth;
    private static boolean useDoubleBuffer;
    private static Image backBuffer = null;
    private static Graphics backGraphics = null;
    private static String pendingUrl = null;
    private static long lastTime;
    private static long frameTime;
    private static long totalTime;
    public static int frameMode = 0;
    private static Thread loopThread;
    private static Thread runningThread;
    private static String defaultName;
    private static String wapType;
    private static String upsellUrl;
    public static boolean cheatsEnabled;
    private static boolean musicOptionHidden = true;
    public static boolean ignoreNotify = true;
    private static int canvasVariance;
    private static String version;
    private static boolean redrawScreen = true;
    public static boolean noSound = false;
    public static boolean prefetchSound = false;
    public static boolean closeSound = false;
    public static boolean listenersEnabled = true;
    public static boolean setMediaTime = false;
    public static int volume = 0;
    public static int platformMode = 0;
    private static long fps;
    static boolean showDebug;
    private static boolean showMemory;
    private static long freeMem;
    private static long usedMem;
    static int debugLevel;
    public static int keyReleaseType = 0;
    public static int lastKey = 0;
    public static long keyTime = 0L;
    public static long keyHoldTime = 1000L;
    public static int exitCountdown = 0;
    private static String demoUrl;
    private static String demoUpgradePrompt;
    private static String demoUnavailable;
    private static String demoInfo;
    private static String demoPlayExp;
    private static String demoTimeExpPrompt;
    private static int demoPlayLimit;
    private static int playsRemaining;
    private static int demoTimeLimit;
    private static int demoTimeUsed;
    public static int demoGameLimit;
    private static boolean demoPlayedFlag;
    private static int demoReturnState;
    private static boolean upgradeOffered;
    private static boolean playCounted;
    private static boolean demoNotified;
    private static Random rng;
    private static boolean[] timerActive;
    private static int[] timerValues;
    private static int[] timerReload;
    private static int[] clipStack;
    private static int clipDepth;
    public static int keysPressed;
    private static int pressedKeys;
    private static int heldTicks;
    private static int lastHeld;
    private static int pendingKeys;
    private static int leftKeyCode;
    private static int rightKeyCode;
    private static int backKeyCode;
    private static boolean softkeysSwapped;
    private static Command softLeft;
    private static Command softRight;
    private static char[] softKeyLeft;
    private static char[] softKeyRight;
    private static char[] softKeyAlt;
    private static char[] softKeyCenter;
    private static char[] softKeyOk;
    private static Sprite softKeySprite;
    private static int softLeftIdx;
    private static int softRightIdx;
    private static int softLeftCode;
    private static int softRightCode;
    private static final char[] blankChars;
    private static int softBarHeight;
    private static boolean releaseAllKeys;
    private static int leftKeyOffset;
    private static int rightKeyOffset;
    public static int gameMode;
    private static boolean interrupted;
    private static GameScreen gameScreen;
    public static boolean restorePending;
    private static final int[] cheatSequence;
    private static int cheatIndex;
    private static int streamLength;
    private static boolean localeTest;
    private static boolean noCache;
    private static int loadIndex;
    private static boolean loadWait;
    private static int lastStream;
    private static int streamPos;
    private static int[] resIds;
    private static int[] resOffsets;
    private static DataInputStream resStream;
    private static byte[] loadedBytes;
    private static byte[] copyBuffer;
    private static Hashtable cache;
    private static String[] localeNames;
    private static String[] localeTitles;
    private static int[] localeGroups;
    private static int[] resourceMap;
    private static int localeIndex;
    private static short[] groupSizes;
    private static Sprite[] tileSprites;
    private static byte[] tileOrient;
    private static byte[] tileVariant;
    private static short[] tileSpriteIds;
    static int[] objectIds;
    private static short[] objW;
    private static short[] objH;
    private static byte[] objTypes;
    private static boolean[] sectionLoaded;
    private static short[] pieceCounts;
    static byte[][] pieceTileCounts;
    static short[][][] pieceTiles;
    static int[][][] pieceTileOffsets;
    private static short[] pieceSetCounts;
    static byte[][] pieceSetSizes;
    static short[][][] pieceSetPieces;
    static int[][][] pieceSetOffsets;
    private static short[] sequenceCounts;
    private static short[][] sequenceLengths;
    static short[][][] sequencePieceSets;
    static int[][][] sequenceDurations;
    private static byte[] sectionSizes;
    private static boolean[][] sectionPresent;
    private static byte[][][] sectionMasks;
    private static int[][][] sectionMeta;
    private static String scoreName;
    private static int[] highScores;
    private static String[] highScoreNames;
    private static int saveVersion;
    private static Sprite arrowUp;
    private static Sprite arrowDown;
    private static int arrowHeight;
    private static boolean menuVisible;
    private static String[] menuEntries;
    private static String menuTitle;
    private static TextRenderer menuFont;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int visibleCount;
    private static int firstVisible;
    private static int entryCount;
    private static int selectedIndex;
    private static int scrollOffset;
    private static Sprite menuBackground;
    private static Sprite groundSprite;
    private static Sprite selectArrow;
    private static Sprite titleTop;
    private static Sprite titleLogo;
    private static Sprite titleBadge;
    private static Sprite titleOverlay;
    public static boolean titleMenuLayout;
    private static Animation backgroundAnim;
    private static Animation menuAnim;
    private static int titleHeight;
    private static String menuSubtitle;
    private static int blinkTimer;
    private static boolean loadingVisible;
    private static String loadingText;
    private static TextRenderer loadingFont;
    private static boolean loadingBackground;
    private static int dotCount;
    private static int dotTimer;
    private static char[] dotChars;
    private static Sprite progressFill;
    private static Sprite progressTop;
    private static Sprite progressBottom;
    private static boolean scoresVisible;
    private static String[] scoreNames;
    private static int[] scoreValues;
    private static TextRenderer scoreFont;
    private static int scoreNameX;
    private static int scoreValueX;
    private static int scoreAreaHeight;
    private static int scoreVisibleCount;
    private static int scoreFirst;
    private static int scoreCount;
    private static boolean textVisible;
    private static TextRenderer textFont;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textVisibleLines;
    private static int textFirstLine;
    private static int textLineCount;
    private static char[][] textLines;
    public static final String[] stringTable;
    private static String[] mainMenuItems;
    private static String[] pauseMenuItems;
    private static String[] optionItems;
    private static String[] yesNoItems;
    private static int screenId;
    public static TextRenderer mainFont;
    private static TextRenderer splashFont;
    private static String splashLine1;
    private static String splashLine2;
    private static boolean confirmed;
    public static int confirmState;
    public static int cancelState;
    private static String targetUrl;
    private static int[] stateStack;
    private static int stateStackSize;
    private static int softBarTimer;
    private static int splashX;
    private static int splashY;
    private static int splashTravel;
    private static int splashBounce;
    private static int splashTime;
    private static int logoX;
    private static int logoY;
    private static Sprite logoSprite;
    private static Sprite splashFrame;
    private static Sprite[] splashFrames;
    private static int loadedFrames;
    private static boolean resetOptionShown;
    private static boolean menuReentered;
    private static boolean gamePending;
    public static int titleTimer;
    private static String pressKeyText;
    private static int currentMusic;
    private static boolean musicLoop;
    private static boolean musicInterrupted;
    public static int levelMusic;
    private static int savedScript;
    private static int savedScriptPos;

    static {
        demoPlayedFlag = false;
        demoReturnState = 0;
        upgradeOffered = false;
        rng = new Random(System.currentTimeMillis());
        timerActive = new boolean[5];
        timerValues = new int[5];
        timerReload = new int[5];
        clipStack = new int[40];
        clipDepth = 0;
        blankChars = new char[]{' '};
        softBarHeight = 0;
        releaseAllKeys = false;
        leftKeyOffset = 0;
        rightKeyOffset = 0;
        cheatSequence = new int[]{4096, 16384, 262144};
        cheatIndex = 0;
        copyBuffer = new byte[128];
        cache = new Hashtable();
        highScores = new int[5];
        highScoreNames = new String[5];
        saveVersion = 0;
        blinkTimer = 0;
        dotChars = new char[]{'.'};
        stringTable = new String[7];
        screenId = 2;
        cancelState = 1;
        stateStack = new int[10];
        stateStackSize = 0;
        resetOptionShown = true;
        gamePending = false;
        titleTimer = 0;
    }

    public final int getWidth() {
        return flags & 0xfff;
    }

    public final int getHeight() {
        return (flags & 0xfff000) >>> 12;
    }

    private void setSize(int width, int height) {
        flags = width | height << 12;
    }

    private void markLoaded(int bit) {
        flags |= 1 << bit + 24;
    }

    private boolean isLoaded() {
        if ((flags & ~0xffffff) != 0) {
            return true;
        }
        return false;
    }

    protected Sprite() {
    }

    protected Sprite(byte[] imageData) {
        load(imageData, 0);
    }

    // Copies the top-left width x height region of the source image.
    private Sprite(Sprite source, int offset, int width, int height) {
        setSize(width, height);
        markLoaded(0);
        int[] rgb = new int[width * height];
        source.image.getRGB(rgb, 0, getWidth(), 0, 0, width, height);
        image = Image.createRGBImage(rgb, width, height, true);
    }

    private void load(byte[] imageData, int bit) {
        if (image == null) {
            image = Image.createImage(imageData, 0, imageData.length);
            setSize(image.getWidth(), image.getHeight());
        }
        markLoaded(bit);
    }

    public final void draw(Graphics g, int x, int y) {
        drawAnchored(g, x, y, 20, 0);
    }

    public final void drawTransformed(Graphics g, int x, int y, int transform) {
        drawAnchored(g, x, y, 20, transform);
    }

    private void drawAt(Graphics g, int x, int y, int anchor) {
        drawAnchored(g, x, y, anchor, 0);
    }

    private void drawAnchored(Graphics g, int x, int y, int anchor, int transform) {
        if ((anchor & 0x20) != 0) {
            y -= getHeight();
        } else if ((anchor & 2) != 0) {
            y -= getHeight() >> 1;
        }
        if ((anchor & 8) != 0) {
            x -= getWidth();
        } else if ((anchor & 1) != 0) {
            x -= getWidth() >> 1;
        }
        if (transform != 0) {
            g.drawRegion(image, 0, 0, getWidth(), getHeight(), transform, x, y, 20);
            return;
        }
        g.drawImage(image, x, y, 20);
    }

    private void drawStrip(Graphics g, int srcX, int width, int height, int x, int y) {
        g.drawRegion(image, srcX, 0, width, height, 0, x, y, 20);
    }

    private int findScale(int percent) {
        if (frameIds == null) {
            return -1;
        }
        for (int i = 0; i < frameIds.length; i++) {
            if (frameIds[i] == percent) {
                return i;
            }
        }
        return -1;
    }

    // Draws the image scaled to the given percentage, preferring a pre-scaled
    // frame within 5 percent; otherwise scales and transforms the pixels here.
    public final void drawScaled(Graphics g, int x, int y, int transform, int percent) {
        int width = percent * getWidth() / 100;
        int height = percent * getHeight() / 100;
        if (width == 0) {
            width = 1;
        }
        if (height == 0) {
            height = 1;
        }
        int frame;
        if ((frame = findScale(percent)) != -1) {
            g.drawRegion(frames[frame], 0, 0, frames[frame].getWidth(), frames[frame].getHeight(), transform, x, y, 20);
            return;
        }
        if (frameIds != null) {
            int bestDelta = Integer.MAX_VALUE;
            for (int i = 0; i < frameIds.length; i++) {
                int delta;
                if ((delta = Math.abs(frameIds[i] - percent)) < bestDelta) {
                    bestDelta = delta;
                    frame = i;
                }
            }
            if (percent > frameIds[frame] - 5 && percent < frameIds[frame] + 5) {
                g.drawRegion(frames[frame], 0, 0, frames[frame].getWidth(), frames[frame].getHeight(), transform, x, y, 20);
                return;
            }
        }
        int[] pixels = new int[width * height];
        if (width != 0 && height != 0) {
            int[] source = new int[getWidth() * getHeight()];
            image.getRGB(source, 0, getWidth(), 0, 0, getWidth(), getHeight());
            int srcWidth = getWidth();
            int srcHeight = getHeight();
            int rowSkip = srcHeight / height * srcWidth - srcWidth;
            int rowRemainder = srcHeight % height;
            int colStep = srcWidth / width;
            int colRemainder = srcWidth % width;
            int dst = 0;
            int src = 0;
            int rowError = 0;
            for (int row = height; row > 0; row--) {
                int colError = 0;
                for (int col = width; col > 0; col--) {
                    pixels[dst++] = source[src];
                    src += colStep;
                    if ((colError += colRemainder) >= width) {
                        colError -= width;
                        src++;
                    }
                }
                src += rowSkip;
                if ((rowError += rowRemainder) >= height) {
                    rowError -= height;
                    src += srcWidth;
                }
            }
        }
        if (transform != 0) {
            if (transform == 5) {
                int[] rotated = new int[pixels.length];
                for (int col = 0; col < width; col++) {
                    for (int row = 0; row < height; row++) {
                        rotated[height * col + row] = pixels[width * (height - 1 - row) + col];
                    }
                }
                pixels = rotated;
                int swap = height;
                height = width;
                width = swap;
            }
            if (transform == 3) {
                int[] rotated = new int[pixels.length];
                int to = 0;
                int from = pixels.length - 1;
                while (to < pixels.length) {
                    rotated[to] = pixels[from];
                    to++;
                    from--;
                }
                pixels = rotated;
            }
            if (transform == 6) {
                int[] rotated = new int[pixels.length];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        rotated[height * col + row] = pixels[width * row + (width - 1 - col)];
                    }
                }
                pixels = rotated;
                int swap = height;
                height = width;
                width = swap;
            }
            if (transform == 2) {
                int[] rotated = new int[pixels.length];
                for (int col = 0; col < width; col++) {
                    for (int row = 0; row < height; row++) {
                        rotated[row * width + col] = pixels[row * width + (width - 1 - col)];
                    }
                }
                pixels = rotated;
            }
            if (transform == 7) {
                int[] rotated = new int[pixels.length];
                for (int col = 0; col < width; col++) {
                    for (int row = 0; row < height; row++) {
                        rotated[height * (width - 1 - col) + row] = pixels[width * (height - 1 - row) + col];
                    }
                }
                pixels = rotated;
                int swap = height;
                height = width;
                width = swap;
            }
            if (transform == 1) {
                int[] rotated = new int[pixels.length];
                for (int col = 0; col < width; col++) {
                    for (int row = 0; row < height; row++) {
                        rotated[row * width + col] = pixels[(height - 1 - row) * width + col];
                    }
                }
                pixels = rotated;
            }
            if (transform == 4) {
                int[] rotated = new int[pixels.length];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        rotated[height * (width - 1 - col) + row] = pixels[width * row + (width - 1 - col)];
                    }
                }
                pixels = rotated;
                int swap = height;
                height = width;
                width = swap;
            }
        }
        g.drawRGB(pixels, 0, width, x, y, width, height, true);
    }

    // Bit sets start after a 4-byte header: bit count, then set-bit count.
    private static boolean isBitSet(byte[] data, int index) {
        if ((data[4 + index / 8] & 1 << index % 8) != 0) {
            return true;
        }
        return false;
    }

    private static int readCount(byte[] data) {
        return 0xffff & (short) (data[2] << 8 & 0xff00 | data[3] & 0xff);
    }

    public static GameCanvas createCanvas() {
        canvas = new GameCanvas();
        display = Display.getDisplay(midlet);
        canvasVariance = Integer.parseInt(getAppProperty("Glu-Canvas-Variance", "0"));
        setScreenSize(canvas.getWidth(), canvas.getHeight());
        return canvas;
    }

    public static void collectGarbage() {
        System.gc();
    }

    // Writes the settings and high scores into record store 0, padded to 512 bytes.
    private static void saveSettings() {
        ByteArrayOutputStream out = null;
        DataOutputStream data = null;
        try {
            out = new ByteArrayOutputStream(512);
            (data = new DataOutputStream(out)).writeBoolean(SoundPlayer.musicEnabled);
            writeHeader(data);
            int padding = 512 - out.size();
            while (padding-- > 0) {
                out.write(0);
            }
            out.close();
            writeRecord(0, 1, out.toByteArray());
        } catch (IOException e) {
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (data != null) {
                    data.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public static void setScreenSize(int newW, int newH) {
        newH += canvasVariance;
        // The back buffer only has to grow; a smaller screen uses its top-left part.
        if (useDoubleBuffer && (backBuffer == null || newH > screenHeight || newW > screenWidth)) {
            backBuffer = null;
            backGraphics = (backBuffer = Image.createImage(newW, newH)).getGraphics();
        }
        screenWidth = newW;
        halfWidth = newW >>> 1;
        screenHeight = newH;
    }

    // Main loop; only one thread runs it at a time, and it ends when loopThread is replaced.
    public static void gameLoop() {
        Thread thisThread = Thread.currentThread();
        synchronized (canvas) {
            while (runningThread != null) {
                if (loopThread != thisThread) {
                    return;
                }
                try {
                    Thread.sleep(50L);
                } catch (Exception e) {
                }
            }
            runningThread = thisThread;
        }
        do {
            if (exitCountdown > 0) {
                if (canvas.isShown()) {
                    exitCountdown--;
                }
                if (exitCountdown != 0) {
                    try {
                        Thread.sleep(150L);
                    } catch (Exception e) {
                    }
                    continue;
                }
                midlet.notifyDestroyed();
            }
            pauseRequested = false;
            while (true) {
                long now;
                long timeDelta;
                // Ticks are at least 10 ms apart.
                if ((timeDelta = (now = System.currentTimeMillis()) - lastTime) >= 10L) {
                    lastTime = now;
                    if (timeDelta != 0L && showDebug) {
                        fps = 1000L / timeDelta;
                    }
                    if (showMemory && showDebug) {
                        System.gc();
                        freeMem = Runtime.getRuntime().freeMemory();
                        usedMem = Runtime.getRuntime().totalMemory() - freeMem >> 10;
                        freeMem >>= 10;
                    }
                    if (idleThreshold > 0 && timeDelta > idleThreshold) {
                        pause(false);
                    }
                    if (timeDelta > 1000L) {
                        timeDelta = frameTime;
                    }
                    frameTime = timeDelta;
                    if (paused) {
                        try {
                            Thread.sleep(50L);
                        } catch (Exception e) {
                        }
                    } else {
                        synchronized (midlet) {
                            // A held key gets a synthetic release after keyHoldTime + 200 ms.
                            if (keyReleaseType > 0 && lastKey > 0
                                    && System.currentTimeMillis() - keyTime >= keyHoldTime + 200L) {
                                canvas.keyReleased(lastKey);
                            }
                            int elapsed = (int) timeDelta;
                            keysPressed = pendingKeys;
                            pendingKeys = 0;
                            heldTicks += elapsed;
                            blinkTimer += elapsed;
                            if (menuVisible) {
                                if (scrollOffset != 0) {
                                    if (scrollOffset < 0) {
                                        scrollOffset = Math.min(scrollOffset + elapsed * 100 / 1000, 0);
                                    } else {
                                        scrollOffset = Math.max(scrollOffset - elapsed * 100 / 1000, 0);
                                    }
                                }
                                if (isKeyPressed(256)) {
                                    if (selectedIndex != 0) {
                                        setSelected(selectedIndex - 1, true);
                                    }
                                } else if (isKeyPressed(128) && selectedIndex != menuEntries.length - 1) {
                                    setSelected(selectedIndex + 1, true);
                                }
                            }
                            if (textVisible) {
                                if (isKeyPressed(256)) {
                                    textFirstLine--;
                                    textFirstLine = Math.max(0, textFirstLine);
                                } else if (isKeyPressed(128)) {
                                    textFirstLine = Math.min(++textFirstLine, textLineCount - textVisibleLines);
                                }
                            }
                            if (scoresVisible) {
                                if (isKeyPressed(256)) {
                                    scoreFirst--;
                                    scoreFirst = Math.max(0, scoreFirst);
                                } else if (isKeyPressed(128)) {
                                    scoreFirst = Math.min(++scoreFirst, scoreCount - scoreVisibleCount);
                                }
                            }
                            if (loadingVisible && (dotTimer += elapsed) >= 200) {
                                dotTimer = 0;
                                dotCount = (dotCount + 1) % 4;
                            }
                            boolean fireKey = isKeyPressed(16);
                            boolean backKey = isKeyPressed(8388608) || isKeyPressed(2097152);
                            boolean selectKey = isKeyPressed(16) || isKeyPressed(4194304);
                            if (screenId == 18 && menuReentered) {
                                menuReentered = false;
                            }
                            int next = 0;
                            if (screenId == 30) {
                                if (cheatsEnabled && keysPressed != 0) {
                                    if (isKeyPressed(cheatSequence[cheatIndex])) {
                                        if (++cheatIndex >= cheatSequence.length) {
                                            cheatIndex = 0;
                                            playMusic(184550051, false);
                                        }
                                    } else {
                                        cheatIndex = isKeyPressed(cheatSequence[0]) ? 1 : 0;
                                    }
                                }
                                if (backKey) {
                                    if (gameMode == 104) {
                                        next = 104;
                                    } else {
                                        next = 101;
                                    }
                                }
                            }
                            splashX = logoX;
                            splashY = logoY;
                            int demoNext = 0;
                            if (enabledFlags[2]) {
                                int demoTarget = 0;
                                boolean timeUp = false;
                                if (screenId >= 100 && demoTimeLimit > 0) {
                                    demoTimeUsed += elapsed;
                                    timeUp = frameMode == 0 && demoTimeUsed > demoTimeLimit;
                                } else {
                                    switch (screenId) {
                                        case 32:
                                            if (selectKey) {
                                                demoTarget = 28;
                                            }
                                            if (backKey) {
                                                demoTarget = 18;
                                            }
                                            break;
                                        case 33:
                                            if (demoReturnState >= 100 ? selectKey : backKey) {
                                                if (!upgradeOffered && demoReturnState >= 100) {
                                                    demoTarget = 39;
                                                    break;
                                                }
                                                demoTarget = 18;
                                            }
                                            break;
                                        case 34:
                                            if (selectKey) {
                                                demoTarget = 33;
                                                titleMenuLayout = true;
                                            }
                                            break;
                                        case 40:
                                            if (demoPlayLimit > 0) {
                                                if (playsRemaining > 0) {
                                                    demoPlayedFlag = true;
                                                }
                                                timeUp = hasDemoExpired();
                                            }
                                            if (!hasDemoExpired()) {
                                                if (demoNotified) {
                                                    demoTarget = 28;
                                                    break;
                                                }
                                                demoTarget = 32;
                                                demoNotified = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (timeUp) {
                                    demoTarget = 34;
                                }
                                demoNext = demoTarget;
                            }
                            if (demoNext != 0) {
                                next = demoNext;
                            } else if (screenId >= 100) {
                                if (softBarHeight > 0 && screenId == 101 && (softBarTimer += elapsed) > 500) {
                                    softBarTimer -= 500;
                                    softBarHeight--;
                                }
                                boolean softRightPressed = isKeyPressed(2097152);
                                int modeNext;
                                if (!interrupted && !softRightPressed || gameMode == 103 || gameMode == 104) {
                                    switch (gameMode) {
                                        case 100:
                                            changeState(101);
                                            modeNext = 0;
                                            break;
                                        case 101:
                                            if (!playCounted && demoPlayLimit > 0 && playsRemaining > 0) {
                                                playsRemaining--;
                                                writeRecord(2, 1, new byte[]{(byte) playsRemaining});
                                                demoPlayedFlag = true;
                                                playCounted = true;
                                            }
                                            gameScreen.update(elapsed);
                                            modeNext = 0;
                                            break;
                                        case 102:
                                            modeNext = 34;
                                            break;
                                        case 103: {
                                            // Level loading runs one step per tick.
                                            GameScreen gs = gameScreen;
                                            if (gs.loadStep == 0) {
                                                gs.loaded = false;
                                                gs.eventCode = null;
                                                gs.eventActive = null;
                                                gs.pcTable = null;
                                                gs.opTable = null;
                                                gs.eventDelays2 = null;
                                                gs.eventArgs = null;
                                                gs.eventArgCounts = null;
                                                gs.eventIds = null;
                                                gs.eventTargets = null;
                                                gs.eventLengths = null;
                                                gs.timerTable = null;
                                                gs.eventDx = null;
                                                gs.eventDy = null;
                                                gs.clearActors();
                                                gs.clearMenu();
                                                gs.clearCaches();
                                                if (gs.tileMap != null) {
                                                    gs.tileMap.releaseArrays();
                                                }
                                                if (gs.sceneType != gs.nextSceneType) {
                                                    if (gs.tileMap != null) {
                                                        gs.tileMap.tileTypes = null;
                                                    }
                                                    GameScreen.clearBaseCaches();
                                                }
                                                gs.exitActor = null;
                                                System.gc();
                                            } else if (gs.loadStep == 1) {
                                                if (gs.sceneType != gs.nextSceneType) {
                                                    gs.widescreen = false;
                                                    if (gs.nextSceneType == 0) {
                                                        loadAnimSet(0, 0);
                                                    } else if (gs.nextSceneType == 1) {
                                                        loadAnimSet(1, 0);
                                                    } else if (gs.nextSceneType == 3) {
                                                        loadAnimSet(2, 0);
                                                    } else if (gs.nextSceneType == 2) {
                                                        unloadAnimSet(3, 0);
                                                        gs.widescreen = true;
                                                    }
                                                }
                                            } else if (gs.loadStep == 2) {
                                                if (gs.sceneType != gs.nextSceneType) {
                                                    gs.loadMap(gs.nextSceneType);
                                                }
                                            } else if (gs.loadStep == 3) {
                                                if (gs.nextSceneType == 2) {
                                                    loadAnimSet(28, 0);
                                                } else {
                                                    loadAnimSet(6, 0);
                                                }
                                            } else if (gs.loadStep == 4) {
                                                if (gs.nextSceneType == 2) {
                                                    loadAnimSet(3, 0);
                                                } else if (gs.nextSceneType == 3) {
                                                    loadAnimSet(5, 0);
                                                }
                                            } else if (gs.loadStep == 5) {
                                                if (gs.nextSceneType != 3) {
                                                    if (gs.nextLevel == 2) {
                                                        loadAnimSet(21, 0);
                                                    } else if (gs.nextLevel == 9) {
                                                        loadAnimSet(22, 0);
                                                    }
                                                }
                                            } else if (gs.loadStep == 6) {
                                                if (gs.currentState != gs.nextLevel) {
                                                    gs.loadScene(gs.nextLevel);
                                                }
                                            } else if (gs.loadStep == 7) {
                                                gs.loadState(getIntArray(622789260)[gs.nextLevel]);
                                            } else {
                                                gs.player.setPosition(gs.mapX, gs.mapY);
                                                if (gs.exitActor != null) {
                                                    gs.setFocus(gs.exitActor, true);
                                                } else if (gs.entryCamX >= 0 && gs.entryCamY >= 0) {
                                                    gs.jumpCamera(gs.entryCamX, gs.entryCamY, true);
                                                } else {
                                                    gs.setFocus(gs.player, true);
                                                }
                                                stopMusic();
                                                if (gs.currentState == 0 && gs.partyGold == 1) {
                                                    playMusic(184549636, true);
                                                    levelMusic = 184549636;
                                                } else {
                                                    levelMusic = 184549632 + gs.sceneType;
                                                    playMusic(184549632 + gs.sceneType, true);
                                                }
                                                gs.tileMap.update(elapsed);
                                                changeState(101);
                                                pressedKeys = 0;
                                            }
                                            gs.loadStep++;
                                            modeNext = 0;
                                            break;
                                        }
                                        case 104: {
                                            GameScreen gs = gameScreen;
                                            if (gs.titleScroll < gs.titleWidth + screenWidth) {
                                                gs.titleScroll += 2;
                                                if (gs.titleScroll >= gs.titleWidth + screenWidth) {
                                                    gs.titleText = getString(570360470);
                                                }
                                                modeNext = 0;
                                                break;
                                            }
                                            if (isKeyPressed(32768)) {
                                                stopMusic();
                                                gs.backgroundSprite = null;
                                                gs.titleText = null;
                                                gs.reset();
                                                changeScreen(18);
                                            }
                                            modeNext = 0;
                                            break;
                                        }
                                        default:
                                            modeNext = 0;
                                            break;
                                    }
                                } else {
                                    stopMusic();
                                    modeNext = 30;
                                }
                                next = modeNext;
                            } else {
                                if (backKey) {
                                    if (screenId == 30) {
                                        playMusic(levelMusic, true);
                                    }
                                    if (stateStackSize > 0) {
                                        next = 1;
                                    } else if (screenId == 18) {
                                        stringTable[0] = getString(570360506);
                                        confirmState = 39;
                                        next = 31;
                                        pushState();
                                    } else if (enabledFlags[2]) {
                                        if (backKey && (screenId == 33 || screenId == 34)) {
                                            menuReentered = true;
                                            next = 18;
                                        }
                                    } else if (screenId == 43) {
                                        releaseGame();
                                        stopMusic();
                                        next = 18;
                                    }
                                }
                                if (selectKey) {
                                    int cursor = selectedIndex;
                                    String picked = menuEntries != null ? menuEntries[selectedIndex] : "";
                                    switch (screenId) {
                                        case 18:
                                            if (!picked.equals(getString(570360493)) && !picked.equals(getString(570360551))) {
                                                if (picked.equals(getString(570360469))) {
                                                    restorePending = true;
                                                    if (enabledFlags[2]) {
                                                        next = 40;
                                                    } else {
                                                        next = 28;
                                                    }
                                                } else if (picked.equals(getString(570360481))) {
                                                    next = 20;
                                                } else if (picked.equals(getString(570360525))) {
                                                    next = 23;
                                                    resetOptionShown = true;
                                                } else if (picked.equals(getString(570360555))) {
                                                    next = 25;
                                                } else if (picked.equals(getString(570360530))) {
                                                    next = 27;
                                                } else if (picked.equals(getString(570360543))) {
                                                    next = 35;
                                                } else if (enabledFlags[2] && picked.equals(stringTable[3])) {
                                                    next = 33;
                                                } else {
                                                    stringTable[0] = getString(570360506);
                                                    confirmState = 39;
                                                    next = 31;
                                                }
                                                break;
                                            }
                                            restorePending = false;
                                            if (enabledFlags[2]) {
                                                next = 40;
                                            } else if (recordStoreExists(1)) {
                                                stringTable[0] = getString(570360493);
                                                confirmState = 42;
                                                next = 31;
                                            } else {
                                                next = 28;
                                            }
                                            break;
                                        case 23:
                                            if (picked.equals(getString(570360504))) {
                                                stringTable[0] = getString(570360478);
                                                confirmState = 24;
                                                next = 31;
                                                break;
                                            }
                                            if (!noSound && picked.startsWith(getString(570360527))) {
                                                boolean sOn = SoundPlayer.soundEnabled;
                                                boolean mOn = SoundPlayer.musicEnabled;
                                                SoundPlayer.soundEnabled = !sOn || false & sOn;
                                                SoundPlayer.musicEnabled = true & mOn;
                                                if (sOn) {
                                                    stopMusic();
                                                } else {
                                                    playMusic(184550047, false);
                                                }
                                                if (SoundPlayer.musicEnabled && SoundPlayer.soundEnabled) {
                                                    SoundPlayer.musicEnabled = false;
                                                }
                                            }
                                            buildMenuItems();
                                            if (titleMenuLayout) {
                                                showMenuAt(optionItems, mainFont, titleHeight >> 1, screenWidth,
                                                        screenHeight - (titleHeight >> 1));
                                            } else {
                                                showMenu(optionItems, mainFont);
                                            }
                                            setSelected(cursor, false);
                                            break;
                                        case 30:
                                            if (picked.equals(getString(570360529))) {
                                                stringTable[0] = getString(570360492);
                                                confirmState = 100;
                                                next = 31;
                                            } else if (picked.equals(getString(570360139))) {
                                                next = 26;
                                            } else if (picked.equals(getString(570360525))) {
                                                next = 23;
                                                resetOptionShown = false;
                                            } else if (picked.equals(getString(570360555))) {
                                                next = 25;
                                            } else if (picked.equals(getString(570360495))) {
                                                stringTable[0] = getString(570360540);
                                                confirmState = 18;
                                                next = 31;
                                            } else {
                                                playMusic(levelMusic, true);
                                                if (gameMode == 104) {
                                                    next = 104;
                                                } else {
                                                    next = 101;
                                                }
                                                keysPressed = 0;
                                            }
                                            clearPressed(-1);
                                            break;
                                        case 42:
                                            next = 28;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (next != 0) {
                                        pushState();
                                    }
                                    switch (screenId) {
                                        case 4:
                                            setLocale(localeNames[cursor]);
                                            next = 5;
                                            break;
                                        case 20:
                                            next = 18;
                                            break;
                                        case 31:
                                            next = picked.equals(getString(570360553)) ? confirmState : cancelState;
                                            if ((confirmed = picked.equals(getString(570360553))) && confirmState == 18) {
                                                if (gamePending) {
                                                    gamePending = false;
                                                    releaseGame();
                                                }
                                                menuReentered = true;
                                                break;
                                            }
                                            if (confirmed && confirmState == 100) {
                                                restorePending = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Transitions that run without player input.
                                switch (screenId) {
                                    case 2:
                                        screenId = 3;
                                        break;
                                    case 3: {
                                        try {
                                            DataInputStream dIS;
                                            resourceMap = new int[(dIS = openResourceStream(538903187)).readInt()];
                                            for (int i = 0; i < resourceMap.length; i++) {
                                                resourceMap[i] = dIS.readInt();
                                            }
                                            int localeCount;
                                            localeNames = new String[localeCount = dIS.readUnsignedByte()];
                                            localeTitles = new String[localeCount];
                                            localeGroups = new int[localeCount];
                                            for (int i = 0; i < localeCount; i++) {
                                                localeNames[i] = dIS.readUTF();
                                                localeTitles[i] = dIS.readUTF();
                                                localeGroups[i] = dIS.readInt();
                                            }
                                            dIS.close();
                                        } catch (IOException e) {
                                        }
                                        String keyTrans;
                                        if ((keyTrans = getAppProperty("Glu-Key-Trans", null)) != null
                                                && !keyTrans.equals("")) {
                                            try {
                                                Vector segments = new Vector();
                                                int start;
                                                int idx;
                                                for (start = 0; (idx = keyTrans.indexOf(32, start)) != -1; start = idx + 1) {
                                                    segments.addElement(keyTrans.substring(start, idx));
                                                }
                                                segments.addElement(keyTrans.substring(start));
                                                String[] parts;
                                                if (((parts = vectorToArray(segments)).length & 1) == 0) {
                                                    int[] codes = new int[parts.length];
                                                    for (int i = 0; i < codes.length; i++) {
                                                        codes[i] = Integer.parseInt(parts[i]);
                                                    }
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                        version = getAppProperty("MIDlet-Version", "1.0.0");
                                        setLocale(getAppProperty("Glu-Locale", null));
                                        leftKeyCode = Integer.parseInt(getAppProperty("Glu-Left-Key-Code", String.valueOf(-6)));
                                        rightKeyCode = Integer.parseInt(getAppProperty("Glu-Right-Key-Code", String.valueOf(-7)));
                                        backKeyCode = Integer.parseInt(getAppProperty("Glu-Back-Key-Code", String.valueOf(-11)));
                                        releaseAllKeys = parseBoolean(getAppProperty("Glu-Release-All-Keys", null));
                                        boolean doSwap = parseBoolean(getAppProperty("Glu-Softkey-Reverse", null));
                                        softkeysSwapped = doSwap;
                                        if (doSwap) {
                                            softLeftCode = 2;
                                            softRightCode = 1;
                                        } else {
                                            softLeftCode = 1;
                                            softRightCode = 2;
                                        }
                                        softKeySprite = new Sprite(loadData(33555165));
                                        softKeyOk = "OK".toCharArray();
                                        softLeft = new Command("+", 1, softLeftCode);
                                        softRight = new Command("-", 1, softRightCode);
                                        enabledFlags[2] = parseBoolean(getAppProperty("Glu-Demo-Enabled", null));
                                        if (enabledFlags[2]) {
                                            demoUrl = getAppProperty("Glu-Demo-URL", null);
                                            stringTable[3] = getAppProperty("Glu-Demo-Menu", getString(570360539));
                                            demoPlayLimit = Integer.parseInt(getAppProperty("Glu-Demo-Play-Limit", "0"));
                                            demoTimeLimit = Integer.parseInt(getAppProperty("Glu-Demo-Time-Limit", "0"));
                                            demoGameLimit = Integer.parseInt(getAppProperty("Glu-Demo-Game-Limit", "0"));
                                            demoInfo = getAppProperty("Glu-Demo-Info-Text", getString(570360542));
                                            demoPlayExp = getAppProperty("Glu-Demo-Play-Exp", getString(570360560));
                                            demoTimeExpPrompt = getAppProperty("Glu-Demo-Time-Exp-Prompt", getString(570360514));
                                            demoUpgradePrompt = getAppProperty("Glu-Demo-Upgrade-Prompt", getString(570360559));
                                            demoUnavailable = getAppProperty("Glu-Demo-Unavailable-Text", getString(570360558));
                                        }
                                        ignoreNotify = parseBoolean(getAppProperty("Glu-Ignore-Notify", null));
                                        if ((wapType = getAppProperty("Glu-Wap-Type", "0")).equals("2")) {
                                            wapType = "2";
                                        }
                                        enabledFlags[0] = parseBoolean(getAppProperty("Glu-Upsell-Enabled", null));
                                        if (enabledFlags[0]) {
                                            upsellUrl = getAppProperty("Glu-Upsell-URL", null);
                                        }
                                        useDoubleBuffer = parseBoolean(getAppProperty("Glu-Use-Double-Buffer", null));
                                        cheatsEnabled = parseBoolean(getAppProperty("Glu-Cheats-Enable", null));
                                        localeTest = parseBoolean(getAppProperty("Glu-Test-Localisation", null));
                                        idleThreshold = Integer.parseInt(getAppProperty("Glu-Idle-Threshold", "0"));
                                        if (!(noSound = parseBoolean(getAppProperty("Glu-No-Sound", "false")))) {
                                            parseBoolean(getAppProperty("Glu-Sound-CPET", "false"));
                                            prefetchSound = parseBoolean(getAppProperty("Glu-Prefetch-Sound", "false"));
                                            parseBoolean(getAppProperty("Glu-Realize-Sound", "false"));
                                            closeSound = parseBoolean(getAppProperty("Glu-Close-Sound", "true"));
                                            listenersEnabled = parseBoolean(getAppProperty("Glu-Loop-Sound", "false"));
                                            setMediaTime = parseBoolean(getAppProperty("Glu-Set-Media-Time-Sound", "false"));
                                            volume = Integer.parseInt(getAppProperty("Glu-Sound-Volume-Init", "0"));
                                        }
                                        platformMode = Integer.parseInt(getAppProperty("Glu-Platform-Request", "0"));
                                        rightKeyOffset = Integer.parseInt(getAppProperty("Glu-Right-Key-Offset", "0"));
                                        leftKeyOffset = Integer.parseInt(getAppProperty("Glu-Left-Key-Offset", "0"));
                                        String rep;
                                        if ((rep = getAppProperty("Glu-KeyRelease-Type", null)) != null) {
                                            if (rep.trim().equals("keyRepeated")) {
                                                keyReleaseType = 1;
                                            } else if (rep.trim().equals("keyPressed")) {
                                                keyReleaseType = 2;
                                            }
                                        }
                                        try {
                                            if (parseBoolean(getAppProperty("Glu-PlatformREQ-Issue", "false"))) {
                                                exitCountdown = -1;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        setScreenSize(canvas.getWidth(), canvas.getHeight());
                                        boolean gotSaved = false;
                                        if (recordStoreExists(0)) {
                                            ByteArrayInputStream bais = null;
                                            DataInputStream dis = null;
                                            try {
                                                byte[] raw = readRecord(0, 1);
                                                bais = new ByteArrayInputStream(raw);
                                                SoundPlayer.musicEnabled = (dis = new DataInputStream(bais)).readBoolean();
                                                readHeader(dis);
                                                gotSaved = true;
                                            } catch (IOException e) {
                                                deleteRecordStore(0);
                                            } finally {
                                                try {
                                                    if (bais != null) {
                                                        bais.close();
                                                    }
                                                    if (dis != null) {
                                                        dis.close();
                                                    }
                                                } catch (IOException ex) {
                                                }
                                            }
                                        }
                                        if (!gotSaved) {
                                            SoundPlayer.musicEnabled = false;
                                            scoreName = defaultName;
                                            initLevelNames();
                                        }
                                        if (enabledFlags[2]) {
                                            if (recordStoreExists(2)) {
                                                byte[] rec = readRecord(2, 1);
                                                playsRemaining = rec[0];
                                            } else {
                                                playsRemaining = demoPlayLimit;
                                            }
                                        }
                                        loadTables();
                                        loadAnimSet(23, 0);
                                        backgroundAnim = new Animation(23, 0);
                                        groundSprite = new Sprite(loadData(33555067));
                                        loadAnimSet(4, 0);
                                        (menuAnim = new Animation(4, 0)).playSequence(1);
                                        selectArrow = new Sprite(loadData(33555124));
                                        progressFill = new Sprite(loadData(33555068));
                                        progressTop = new Sprite(loadData(33555069));
                                        progressBottom = new Sprite(loadData(33555070));
                                        arrowUp = new Sprite(loadResource(33555135));
                                        arrowDown = new Sprite(loadResource(33555095));
                                        removeCached(33555135);
                                        removeCached(33555095);
                                        arrowHeight = arrowUp.getHeight();
                                        menuBackground = new Sprite(loadData(33555066));
                                        if (localeIndex == -1) {
                                            next = 4;
                                            break;
                                        }
                                        next = 5;
                                        break;
                                    }
                                    case 5: {
                                        loadAll(getIntArray(622789258));
                                        logoSprite = new Sprite(loadResource(33555174));
                                        removeCached(33555174);
                                        softKeyOk = getString(570360507).toCharArray();
                                        softKeyCenter = getString(570360482).toCharArray();
                                        softKeyAlt = getString(570360562).toCharArray();
                                        Vector menuItems = new Vector(20);
                                        if (enabledFlags[2]) {
                                            if (stringTable[3] == null) {
                                                stringTable[3] = getString(570360539);
                                            }
                                            if (demoInfo == null) {
                                                demoInfo = getString(570360542);
                                            }
                                            if (demoPlayExp == null) {
                                                demoPlayExp = getString(570360560);
                                            }
                                            if (demoTimeExpPrompt == null) {
                                                demoTimeExpPrompt = getString(570360514);
                                            }
                                            if (demoUpgradePrompt == null) {
                                                demoUpgradePrompt = getString(570360559);
                                            }
                                            if (demoUnavailable == null) {
                                                demoUnavailable = getString(570360558);
                                            }
                                            menuItems.addElement(stringTable[3]);
                                            menuItems.addElement(getString(570360551));
                                        } else {
                                            menuItems.addElement(getString(570360493));
                                        }
                                        if (enabledFlags[0]) {
                                            menuItems.addElement(getString(570360543));
                                        }
                                        menuItems.addElement(getString(570360525));
                                        menuItems.addElement(getString(570360555));
                                        menuItems.addElement(getString(570360530));
                                        if (enabledFlags[1]) {
                                            menuItems.addElement(getString(0));
                                        }
                                        menuItems.addElement(getString(570360521));
                                        mainMenuItems = vectorToArray(menuItems);
                                        menuItems.removeAllElements();
                                        menuItems.addElement(getString(570360537));
                                        menuItems.addElement(getString(570360529));
                                        if (!noSound) {
                                            menuItems.addElement(getString(570360525));
                                        }
                                        menuItems.addElement(getString(570360555));
                                        menuItems.addElement(getString(570360139));
                                        menuItems.addElement(getString(570360495));
                                        pauseMenuItems = vectorToArray(menuItems);
                                        menuItems.removeAllElements();
                                        menuItems.addElement(getString(570360538));
                                        menuItems.addElement(getString(570360533));
                                        menuItems.addElement(getString(570360497));
                                        vectorToArray(menuItems);
                                        yesNoItems = new String[]{getString(570360532), getString(570360553)};
                                        mainFont = new TextRenderer(144118134473753296L);
                                        splashFont = new TextRenderer(144118306272445084L);
                                        titleHeight = 2;
                                        if (titleLogo == null) {
                                            titleLogo = new Sprite(loadData(587137647));
                                            titleHeight += titleLogo.getHeight();
                                        }
                                        if (titleTop == null) {
                                            titleTop = new Sprite(loadData(587137645));
                                            titleHeight += titleTop.getHeight();
                                        }
                                        if (titleBadge == null) {
                                            titleBadge = new Sprite(loadData(587137648));
                                        }
                                        if (titleOverlay == null) {
                                            titleOverlay = new Sprite(loadData(587137646));
                                            titleHeight += titleOverlay.getHeight();
                                        }
                                        menuBackground = new Sprite(loadData(33555066));
                                        loadAnimSet(29, 0);
                                        next = 6;
                                        SoundPlayer.soundEnabled = false;
                                        break;
                                    }
                                    case 7:
                                    case 8:
                                        SoundPlayer.soundEnabled = confirmed;
                                        next = 9;
                                        break;
                                    case 9: {
                                        // Logo slides in with a bouncing height.
                                        splashTime += Math.min(elapsed, 200);
                                        if (fireKey) {
                                            next = 12;
                                            break;
                                        }
                                        if (splashTime > 1500) {
                                            next = 10;
                                            break;
                                        }
                                        int phase = splashTime % 500 - 250;
                                        splashY = splashBounce * (phase * phase) / 62500;
                                        splashX = screenWidth - splashTravel + splashTravel * (1500 - splashTime) / 1500;
                                        splashFrame = splashFrames[0];
                                        break;
                                    }
                                    case 10:
                                        if (fireKey) {
                                            next = 12;
                                            break;
                                        }
                                        if (tickTimer(1, elapsed)) {
                                            splashTime++;
                                        }
                                        if (splashTime < splashFrames.length) {
                                            splashFrame = splashFrames[splashTime];
                                            break;
                                        }
                                        next = 11;
                                        break;
                                    case 11:
                                        if (!fireKey && !tickTimer(1, elapsed)) {
                                            break;
                                        }
                                        next = 12;
                                        break;
                                    case 12:
                                        if (threads[0] == null) {
                                            next = 13;
                                        }
                                        break;
                                    case 13:
                                        if (!fireKey && !tickTimer(1, elapsed)) {
                                            splashTime += elapsed;
                                            break;
                                        }
                                        logoSprite = null;
                                        next = 15;
                                        break;
                                    case 14:
                                        titleTimer += elapsed;
                                        if (!fireKey && titleTimer <= 3000) {
                                            break;
                                        }
                                        groundSprite = null;
                                        next = 17;
                                        break;
                                    case 15:
                                        if (!timerActive[0]) {
                                            setTimer(0, 3000);
                                            break;
                                        }
                                        if (!tickTimer(0, elapsed) && !fireKey) {
                                            break;
                                        }
                                        next = 14;
                                        splashLine1 = null;
                                        splashLine2 = null;
                                        splashFont = null;
                                        break;
                                    case 17:
                                        backgroundAnim.advanceFrames(elapsed);
                                        if (backgroundAnim.isFinished()) {
                                            next = 18;
                                        }
                                        break;
                                    case 26:
                                        if (gameScreen.tickMessage()) {
                                            next = 1;
                                        }
                                        break;
                                    case 28:
                                        stopMusic();
                                        next = 100;
                                        break;
                                    case 29:
                                        saveSettings();
                                        next = 20;
                                        break;
                                    case 37:
                                        pendingUrl = targetUrl;
                                        next = 39;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (next != 0) {
                                changeScreen(next);
                            }
                            if (cheatsEnabled) {
                                if (isKeyPressed(512) && !(showDebug = !showDebug)) {
                                    showMemory = false;
                                }
                                if (isKeyPressed(1024)) {
                                    if (debugLevel < 10) {
                                        debugLevel++;
                                    } else {
                                        debugLevel = 0;
                                    }
                                    showMemory = !showMemory;
                                }
                            }
                        }
                        if (screenId == 39) {
                            if (exitCountdown == 0) {
                                loopThread = null;
                            }
                            if (pendingUrl != null) {
                                GameCanvas.openUrl(midlet, pendingUrl);
                                pendingUrl = null;
                            } else {
                                midlet.notifyDestroyed();
                            }
                        }
                    }
                    if (!paused) {
                        needsRepaint = true;
                        if (useDoubleBuffer && backGraphics != null) {
                            paint(backGraphics);
                        }
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }
                    long sleepMs = 100L;
                    if (frameMode == 0) {
                        sleepMs = Math.max(80L - timeDelta, 0L);
                    }
                    totalTime += timeDelta;
                    if (sleepMs > 0L) {
                        try {
                            Thread.sleep(sleepMs);
                        } catch (Exception e) {
                        }
                    }
                    break;
                }
            }
        } while (loopThread == runningThread);
        runningThread = null;
    }

    public static void paint(Graphics g) {
        synchronized (midlet) {
            if (useDoubleBuffer && g != backGraphics) {
                g.drawImage(backBuffer, 0, 0, 0);
            } else {
                if (!needsRepaint) {
                    return;
                }
                if (redrawScreen) {
                    resetClip(g);
                    clearScreen(g);
                    redrawScreen = false;
                }
                if (screenId < 100) {
                    switch (screenId) {
                        case 2:
                        case 3:
                        case 5:
                            resetClip(g);
                            clearScreen(g);
                            g.setColor(16777215);
                            g.drawString("...", halfWidth, screenHeight / 2, 17);
                            break;
                        case 9:
                        case 10:
                        case 11:
                            redrawScreen = true;
                            if (splashFrame != null) {
                                splashFrame.draw(g, splashX, splashY);
                            }
                            break;
                        case 12:
                            redrawScreen = true;
                            logoSprite.draw(g, logoX, logoY);
                            break;
                        case 13: {
                            // Logo dissolves into growing horizontal bands.
                            redrawScreen = true;
                            g.setColor(0);
                            logoSprite.draw(g, logoX, logoY);
                            int bandLines = (logoSprite.getHeight() * splashTime << 2) / 1000 / 10 / 3 + 1;
                            for (int band = 0; band < 10; band++) {
                                int bandWidth = logoSprite.getWidth();
                                int bandY = splashY + logoSprite.getHeight() * band / 10;
                                for (int line = 0; line < bandLines; line++) {
                                    g.drawLine(splashX, bandY + line, splashX + bandWidth, bandY + line);
                                }
                            }
                            break;
                        }
                        case 14:
                            drawBackground(g);
                            for (int x = 0; x < screenWidth + groundSprite.getWidth(); x += groundSprite.getWidth()) {
                                groundSprite.draw(g, x, screenHeight * 7 / 8);
                            }
                            if (titleTimer % 1000 < 500) {
                                mainFont.drawString(g, pressKeyText, screenWidth >> 1,
                                        screenHeight * 7 / 8 + groundSprite.getHeight() / 2, 3);
                            }
                            break;
                        case 15:
                            g.setColor(16777215);
                            g.fillRect(0, 0, screenWidth, screenHeight);
                            splashFrame.drawAnchored(g, screenWidth >> 1, screenHeight >> 1, 3, 0);
                            splashFont.drawString(g, splashLine1, screenWidth >> 1, screenHeight - splashFont.getHeight() - 2, 33);
                            splashFont.drawString(g, splashLine2, screenWidth >> 1, screenHeight - 2, 33);
                            break;
                        case 17:
                            drawBackground(g);
                            break;
                        case 26:
                            drawScreen(g);
                            break;
                        default:
                            break;
                    }
                } else {
                    drawScreen(g);
                }
                if (menuVisible) {
                    int sy = menuY;
                    int centerX = menuWidth >> 1;
                    int lineHeight = menuFont.getHeight();
                    if (titleMenuLayout) {
                        drawBackground(g);
                    } else {
                        drawScreen(g);
                        for (int tx = 0; tx < screenWidth; tx += menuBackground.getWidth()) {
                            for (int ty = 0; ty < screenHeight; ty += menuBackground.getHeight()) {
                                menuBackground.draw(g, tx, ty);
                            }
                        }
                        menuAnim.draw(g, screenWidth >> 1, screenHeight >> 1);
                    }
                    if (menuTitle != null) {
                        if (titleMenuLayout) {
                            menuFont.drawString(g, menuTitle, centerX, titleHeight, 17);
                        } else {
                            menuFont.drawString(g, menuTitle, centerX, sy + (screenHeight >> 2) + lineHeight, 17);
                        }
                        sy += lineHeight * 3 / 2;
                    }
                    if (menuSubtitle != null) {
                        if (titleMenuLayout) {
                            menuFont.drawString(g, menuSubtitle, centerX, titleHeight + lineHeight, 17);
                        } else {
                            menuFont.drawString(g, menuSubtitle, centerX, sy + (screenHeight >> 2) + lineHeight, 17);
                        }
                        sy += lineHeight * 3 / 2;
                    }
                    int top;
                    if (visibleCount == entryCount) {
                        top = sy + ((menuHeight - (menuTitle != null ? lineHeight : 0) - (arrowHeight + arrowHeight)
                                - (visibleCount - 1) * (lineHeight + 8) >> 1) - 8);
                    } else {
                        top = sy + arrowHeight;
                    }
                    if (firstVisible != 0) {
                        arrowUp.drawAnchored(g, centerX, top, 17, 0);
                    }
                    int listTop = top + arrowHeight;
                    int listH = visibleCount * (lineHeight + 8) - 8;
                    g.setClip(0, listTop, menuWidth, listH);
                    int listBottom = listTop + listH;
                    boolean allVisible = visibleCount == entryCount;
                    int first = firstVisible - (allVisible ? 0 : 1);
                    int last = firstVisible + visibleCount + (allVisible ? 0 : 1);
                    int ly = listTop - scrollOffset - (allVisible ? 0 : lineHeight + 8);
                    int selectedWidth = 0;
                    int arrowY = 0;
                    for (int i = first; i < last; i++) {
                        int idx;
                        if ((idx = (i + menuEntries.length) % menuEntries.length) == selectedIndex && scrollOffset == 0) {
                            menuFont.drawString(g, menuEntries[idx], centerX, ly, 17);
                            selectedWidth = menuFont.stringWidth(menuEntries[idx]);
                            arrowY = ly + (lineHeight >> 1) - (selectArrow.getHeight() << 1) / 3;
                        } else if (menuEntries[idx].charAt(0) != '\u0003' || blinkTimer % 500 < 250) {
                            // Entries starting with \u0003 blink.
                            menuFont.drawString(g, menuEntries[idx], centerX, ly, 17);
                        }
                        ly += lineHeight;
                        if (i != last - 1) {
                            if (screenId < 6) {
                                ly += 6;
                            } else {
                                ly += 8;
                            }
                        }
                    }
                    g.setClip(0, menuY, menuWidth, menuHeight);
                    if (scrollOffset == 0) {
                        selectArrow.draw(g, centerX - selectArrow.getWidth() - (selectedWidth >> 1) - 2, arrowY);
                        selectArrow.drawTransformed(g, centerX + (selectedWidth >> 1) + 2, arrowY, 2);
                    }
                    if (visibleCount < entryCount && firstVisible + visibleCount != entryCount) {
                        arrowDown.drawAnchored(g, centerX, listBottom, 17, 0);
                    }
                }
                if (textVisible) {
                    drawBackground(g);
                    int top = textY;
                    int centerX = textWidth >> 1;
                    int lineHeight = textFont.getHeight();
                    g.setClip(0, textY, textWidth, textHeight);
                    if (textFirstLine != 0) {
                        arrowUp.drawAnchored(g, centerX, top, 17, 0);
                    }
                    int ly = top + arrowHeight;
                    char[] chars = textLines[0];
                    char[] starts = textLines[1];
                    char[] lengths = textLines[2];
                    for (int line = textFirstLine; line < textFirstLine + textVisibleLines; line++) {
                        textFont.drawTextLine(g, chars, starts[line], lengths[line], centerX, ly, 0, textY, textWidth, textHeight, 17);
                        ly += lineHeight;
                    }
                    if (textVisibleLines < textLineCount && textFirstLine + textVisibleLines != textLineCount) {
                        arrowDown.drawAnchored(g, centerX, ly, 17, 0);
                    }
                }
                if (scoresVisible) {
                    int top = 0;
                    int centerX = scoreValueX >> 1;
                    int lineHeight = scoreFont.getHeight();
                    resetClip(g);
                    clearScreen(g);
                    if (scoreVisibleCount == scoreCount) {
                        top = 0 + (scoreAreaHeight - (arrowHeight + arrowHeight) - (scoreVisibleCount - 1) * (lineHeight + 5) >> 1);
                    }
                    if (scoreFirst != 0) {
                        arrowUp.drawAnchored(g, centerX, top, 17, 0);
                    }
                    int rowY = top + arrowHeight;
                    for (int row = scoreFirst; row < scoreFirst + scoreVisibleCount; row++) {
                        scoreFont.drawString(g, scoreNames[row], scoreNameX, rowY, 20);
                        scoreFont.drawString(g, scoreValues[row] + "", scoreValueX, rowY, 24);
                        rowY += lineHeight;
                        if (row != scoreFirst + scoreVisibleCount - 1) {
                            rowY += 5;
                        }
                    }
                    if (scoreVisibleCount < scoreCount && scoreFirst + scoreVisibleCount != scoreCount) {
                        arrowDown.drawAnchored(g, centerX, rowY, 17, 0);
                    }
                }
                drawHud(g);
                if (softBarHeight > 0) {
                    resetClip(g);
                    int keyWidth = softKeySprite.getWidth() / 3;
                    int displayedIndex;
                    if ((displayedIndex = softkeysSwapped ? softRightIdx : softLeftIdx) != -1) {
                        softKeySprite.drawStrip(g, keyWidth * displayedIndex, keyWidth, softBarHeight, leftKeyOffset,
                                screenHeight - softBarHeight);
                    }
                    if ((displayedIndex = softkeysSwapped ? softLeftIdx : softRightIdx) != -1) {
                        softKeySprite.drawStrip(g, keyWidth * displayedIndex, keyWidth, softBarHeight,
                                screenWidth - keyWidth - rightKeyOffset, screenHeight - softBarHeight);
                    }
                }
                if (cheatsEnabled && showDebug) {
                    int boxWidth = Font.getDefaultFont().charWidth('W') << 3;
                    int dbgLineHeight = Font.getDefaultFont().getHeight();
                    int dbgTextX = halfWidth - (boxWidth >> 1);
                    g.setColor(0);
                    g.fillRect(dbgTextX++, 10, boxWidth, dbgLineHeight * 3 + 4);
                    g.setColor(16711680);
                    g.drawString("FPS: " + fps + " l:" + debugLevel, dbgTextX, 11, 20);
                    int dbgTextY;
                    g.drawString("MEM: " + usedMem + "K", dbgTextX,
                            dbgTextY = dbgLineHeight + 11, 20);
                    g.drawString("FREE: " + freeMem + "K", dbgTextX,
                            dbgTextY + dbgLineHeight, 20);
                }
                if (pauseRequested) {
                    resetClip(g);
                    clearScreen(g);
                }
            }
            needsRepaint = false;
            return;
        }
    }

    protected static void pause(boolean stopThread) {
        if (!paused) {
            if (stopThread) {
                loopThread = null;
                paused = true;
                loadWait = true;
                if (!noSound && (SoundPlayer.soundEnabled && currentMusic != 0)) {
                    musicInterrupted = true;
                    SoundPlayer.stop();
                }
            }
            interrupted = true;
            clearPressed(-1);
        }
        pauseRequested = true;
    }

    protected static void resume() {
        if (paused) {
            paused = false;
            loadWait = false;
            lastTime = System.currentTimeMillis();
            frameTime = 1000L;
            (loopThread = new Thread(canvas)).start();
            if (gameMode != 101 && !noSound && musicInterrupted) {
                musicInterrupted = false;
                if (musicLoop) {
                    playMusic(currentMusic, musicLoop);
                }
            }
        }
    }

    private static String getAppProperty(String key, String defaultValue) {
        String value;
        if ((value = midlet.getAppProperty(key)) == null) {
            return defaultValue;
        }
        return value.trim();
    }

    public static void startThread(int slot, Object[] args) {
        threadSlot = slot;
        threadArgs = args;
        threads[slot] = new Thread(midlet);
        threads[slot].start();
    }

    private static boolean hasDemoExpired() {
        if (demoPlayLimit > 0 && playsRemaining <= 0 && !demoPlayedFlag) {
            return true;
        }
        return false;
    }

    private static byte[] readBytes(DataInputStream dIS, int len) throws IOException {
        byte[] output = new byte[len];
        dIS.readFully(output);
        return output;
    }

    private static short writeShort(byte[] bytes, int offset, short value) {
        bytes[offset] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) value;
        return value;
    }

    // Composite resources overlay a patch at byte 41 of a copy of the base data.
    public static byte[] loadResource(int id) {
        if ((id & 0x1F000000) == 0x06000000) {
            int local = id & 0x7FFF;
            if ((id & 0xFF0000) == 0) {
                int baseId = resourceMap[local];
                int patchId = resourceMap[local + 2];
                byte[] base = loadResource(baseId);
                byte[] patch = loadData(patchId);
                if (patch == null) {
                    return base;
                }
                byte[] result = new byte[base.length];
                System.arraycopy(base, 0, result, 0, base.length);
                System.arraycopy(patch, 0, result, 41, patch.length);
                return result;
            }
        }
        return loadData(id);
    }

    public static int randomRange(int rangeMin, int rangeMax) {
        if (rangeMin == rangeMax) {
            return rangeMin;
        }
        return rangeMin + Math.abs(rng.nextInt()) / (Integer.MAX_VALUE / (rangeMax - rangeMin) + 1);
    }

    public static int binarySearch(int[] table, int value, int unused, int hi) {
        if (hi < 0) {
            hi = table.length - 1;
        }
        int lo = 0;
        while (lo <= hi) {
            int mid = lo + hi >> 1;
            int cmp = table[mid];
            if (value < cmp) {
                hi = mid - 1;
                continue;
            }
            if (value <= cmp) {
                return mid;
            }
            lo = mid + 1;
        }
        return -1;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    private static String recordStoreName(int id) {
        return "dragon_" + id;
    }

    public static void deleteRecordStore(int id) {
        try {
            RecordStore.deleteRecordStore(recordStoreName(id));
        } catch (Exception e) {
        }
    }

    public static boolean recordStoreExists(int id) {
        RecordStore rs = null;
        int count = 0;
        try {
            count = (rs = RecordStore.openRecordStore(recordStoreName(id), false)).getNumRecords();
        } catch (Exception e) {
        }
        closeStore(rs);
        if (count != 0) {
            return true;
        }
        return false;
    }

    public static byte[] readRecord(int id, int recordId) {
        RecordStore rs = null;
        byte[] array = null;
        try {
            array = (rs = RecordStore.openRecordStore(recordStoreName(id), false)).getRecord(1);
        } catch (Exception e) {
        }
        closeStore(rs);
        return array;
    }

    public static boolean writeRecord(int id, int recordIndex, byte[] data) {
        boolean successful = false;
        RecordStore rs = null;
        String name = recordStoreName(id);
        try {
            try {
                try {
                    rs = RecordStore.openRecordStore(name, false);
                } catch (Exception e) {
                    closeStore(null);
                    rs = RecordStore.openRecordStore(name, true);
                }
                rs.setRecord(1, data, 0, data.length);
                successful = true;
            } catch (InvalidRecordIDException e) {
                rs.addRecord(data, 0, data.length);
                successful = true;
            }
        } catch (Exception e) {
        }
        closeStore(rs);
        return successful;
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // Replaces %0s, %1s, ... with the arguments.
    private static String formatString(String format, String[] args) {
        for (int i = 0; i < args.length; i++) {
            format = replaceAll(format, "%" + i + "s", args[i]);
        }
        return replaceAll(format, "%s", "s");
    }

    private static String replaceAll(String source, String oldText, String newText) {
        if (newText == null) {
            newText = "";
        }
        int pos;
        while ((pos = source.indexOf(oldText)) != -1) {
            source = source.substring(0, pos) + newText
                    + source.substring(pos + oldText.length());
        }
        return source;
    }

    private static String[] vectorToArray(Vector strings) {
        String[] array = new String[strings.size()];
        strings.copyInto(array);
        return array;
    }

    private static boolean parseBoolean(String str) {
        if (str != null && ("true".equals(str.toLowerCase()) || "1".equals(str))) {
            return true;
        }
        return false;
    }

    private static void setTimer(int slot, int value) {
        timerReload[slot] = 0;
        timerValues[slot] = value;
        timerActive[slot] = true;
    }

    private static boolean tickTimer(int slot, int delta) {
        boolean expired = false;
        if (timerActive[slot]) {
            timerValues[slot] -= delta;
            if (timerValues[slot] <= 0) {
                if (timerReload[slot] > 0) {
                    timerValues[slot] += timerReload[slot];
                } else {
                    timerActive[slot] = false;
                }
                expired = true;
            }
        }
        return expired;
    }

    private static void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void pushClip(Graphics g) {
        clipStack[clipDepth] = g.getClipX();
        clipStack[clipDepth + 1] = g.getClipY();
        clipStack[clipDepth + 2] = g.getClipWidth();
        clipStack[clipDepth + 3] = g.getClipHeight();
        clipDepth += 4;
    }

    public static void popClip(Graphics g) {
        clipDepth -= 4;
        g.setClip(clipStack[clipDepth], clipStack[clipDepth + 1], clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
    }

    private static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void handleKey(int keyCode, boolean pressed) {
        int keyName = keyToAction(keyCode);
        if (pressed) {
            int dir = 1;
            int opp = -1;
            if (softkeysSwapped) {
                dir = -1;
                opp = 1;
            }
            boolean handled = true;
            if (keyCode == leftKeyCode || keyCode == -leftKeyCode) {
                // left soft key keeps its direction
            } else if (keyCode == rightKeyCode || keyCode == backKeyCode || keyCode == -rightKeyCode) {
                dir = opp;
            } else {
                handled = false;
            }
            if (handled) {
                Command cmd = softLeft;
                char[] lbl = softKeyLeft;
                if (dir == -1) {
                    cmd = softRight;
                    lbl = softKeyRight;
                }
                if (lbl != blankChars) {
                    handleCommand(cmd);
                }
                return;
            }
            int key = keyName;
            if (keyName != 4194304 && key != 2097152) {
                pressedKeys |= key;
            }
            addPressed(keyName);
            return;
        }
        clearPressed(keyName);
    }

    // Maps a key code to the game's action bits.
    private static int keyToAction(int key) {
        if (Canvas.KEY_NUM0 == key) {
            return 1048576;
        }
        if (Canvas.KEY_NUM1 == key) {
            return 524288;
        }
        if (Canvas.KEY_NUM2 == key) {
            return 262400;
        }
        if (Canvas.KEY_NUM3 == key) {
            return 131072;
        }
        if (Canvas.KEY_NUM4 == key) {
            return 65600;
        }
        if (Canvas.KEY_NUM5 == key) {
            return 16810000;
        }
        if (Canvas.KEY_NUM6 == key) {
            return 16416;
        }
        if (Canvas.KEY_NUM7 == key) {
            return 8192;
        }
        if (Canvas.KEY_NUM8 == key) {
            return 4224;
        }
        if (Canvas.KEY_NUM9 == key) {
            return 2048;
        }
        if (Canvas.KEY_POUND == key) {
            return 1024;
        }
        if (Canvas.KEY_STAR == key) {
            return 512;
        }
        int gameAction = 0;
        try {
            gameAction = canvas.getGameAction(key);
        } catch (Exception e) {
        }
        switch (gameAction) {
            case Canvas.UP:
                return 256;
            case Canvas.LEFT:
                return 64;
            case Canvas.RIGHT:
                return 32;
            case Canvas.DOWN:
                return 128;
            case Canvas.FIRE:
                return 16777232;
            case Canvas.GAME_A:
                return 8;
            case Canvas.GAME_B:
                return 4;
            case Canvas.GAME_C:
                return 2;
            case Canvas.GAME_D:
                return 1;
            default:
                return 33554432;
        }
    }

    public static boolean isHeld(int keyCode) {
        if ((pressedKeys & keyCode) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(int keyCode) {
        if ((keysPressed & keyCode) != 0) {
            return true;
        }
        return false;
    }

    private static void addPressed(int action) {
        pendingKeys |= action;
    }

    public static void clearPressed(int keyCode) {
        if (!releaseAllKeys) {
            pressedKeys &= ~keyCode;
            return;
        }
        pressedKeys = 0;
    }

    public static void handleCommand(Command cmd) {
        if (cmd != null) {
            int priority;
            if ((priority = cmd.getPriority()) == softLeftCode) {
                addPressed(20971520);
                return;
            }
            if (priority == softRightCode) {
                addPressed(10485760);
            }
        }
    }

    private static void setSoftKeyLabels(int mask) {
        switch (mask & 5) {
            case 1:
                softKeyLeft = softKeyOk;
                softLeftIdx = 0;
                break;
            case 4:
                softKeyLeft = softKeyAlt;
                softLeftIdx = 0;
                break;
            default:
                softKeyLeft = blankChars;
                softLeftIdx = -1;
                break;
        }
        switch (mask & 0xa) {
            case 2:
                softKeyRight = softKeyCenter;
                softRightIdx = 1;
                break;
            case 8:
                softKeyRight = softKeyCenter;
                softRightIdx = 2;
                break;
            default:
                softKeyRight = blankChars;
                softRightIdx = -1;
                break;
        }
        softBarHeight = softKeySprite.getHeight();
    }

    public static boolean isKeyHeldLong(int keyCode) {
        if (isKeyPressed(keyCode)) {
            if (lastHeld == keysPressed) {
                if (heldTicks > 300) {
                    heldTicks = 0;
                    return false;
                }
                return true;
            }
            heldTicks = 0;
            lastHeld = keysPressed;
        }
        return false;
    }

    private static void drawScreen(Graphics g) {
        switch (gameMode) {
            case 101: {
                GameScreen gs = gameScreen;
                TileMap map = gs.tileMap;
                pushClip(g);
                g.setClip(0, 0, map.viewWidth, map.viewHeight);
                g.setColor(0);
                if (gameMode != 104) {
                    for (int layer = 0; layer < map.layerCount; layer++) {
                        int type;
                        if ((type = map.layerTypes[layer] & 0xf) == 0) {
                            if (layer != map.currentLayer) {
                                // The layer buffer wraps, so the view may need up to four blits.
                                int srcX = map.pixelX % map.bufferWidth;
                                int srcY = Math.abs(map.pixelY + map.scrollOffset) % map.bufferHeight;
                                int endX = (map.pixelX + map.viewWidth) % map.bufferWidth;
                                int endY = (Math.abs(map.pixelY + map.scrollOffset) + map.viewHeight) % map.bufferHeight;
                                if (endX > srcX) {
                                    if (endY > srcY) {
                                        map.drawBuffer(g, srcX, srcY, map.viewWidth, map.viewHeight, 0, 0);
                                    } else {
                                        map.drawBuffer(g, srcX, srcY, map.viewWidth, map.viewHeight - endY, 0, 0);
                                        map.drawBuffer(g, srcX, 0, map.viewWidth, endY, 0, 0 + map.viewHeight - endY);
                                    }
                                } else if (endY > srcY) {
                                    map.drawBuffer(g, srcX, srcY, map.viewWidth - endX, map.viewHeight, 0, 0);
                                    map.drawBuffer(g, 0, srcY, endX, map.viewHeight, 0 + map.viewWidth - endX, 0);
                                } else {
                                    map.drawBuffer(g, srcX, srcY, map.viewWidth - endX, map.viewHeight - endY, 0, 0);
                                    map.drawBuffer(g, srcX, 0, map.viewWidth - endX, endY, 0, 0 + map.viewHeight - endY);
                                    map.drawBuffer(g, 0, srcY, endX, map.viewHeight - endY, 0 + map.viewWidth - endX, 0);
                                    map.drawBuffer(g, 0, 0, endX, endY, 0 + map.viewWidth - endX, 0 + map.viewHeight - endY);
                                }
                            }
                        } else if (type == 1 && map.visibleCounts[layer] > 0) {
                            for (int k = 0; k < map.visibleCounts[layer]; k++) {
                                Sprite2 actor;
                                if ((actor = map.layerSprites[layer][map.sortedIndices[layer][k]]).inView) {
                                    actor.draw(g);
                                }
                            }
                        }
                    }
                    popClip(g);
                }
                if (gs.mode != 1) {
                    int lx = screenWidth / 40;
                    int ly = screenHeight >> 4;
                    for (int life = 0; life < gs.player.hits; life++) {
                        if (life % 6 == 0 && life != 0) {
                            lx = screenWidth / 40;
                            ly += gs.titleSprite.getHeight() * 5 >> 2;
                        }
                        if (gs.pulsePending == 1 && life == gs.player.hits - 1) {
                            gs.pulseAnim.draw(g, lx, ly);
                        } else {
                            if (gs.pulsePending == 2 && life == gs.pulseCount) {
                                gs.pulseAnim.draw(g, lx, ly);
                                break;
                            }
                            gs.titleSprite.drawAt(g, lx, ly, 36);
                        }
                        lx += gs.titleSprite.getWidth() * 5 >> 2;
                    }
                }
                if (!gs.player.alerted) {
                    int hx = screenWidth / 20;
                    int hy = screenHeight - 10;
                    gs.menuSprite.drawAt(g, hx, hy, 36);
                    gs.optionSprite.drawAt(g, hx, hy, 40);
                    if (gs.optionSprite2 == null) {
                        gs.optionSprite.drawTransformed(g, hx + gs.menuSprite.getWidth(), hy - gs.optionSprite.getHeight(), 2);
                    } else {
                        gs.optionSprite2.drawAt(g, hx + gs.menuSprite.getWidth(), hy, 36);
                    }
                    int itemX = hx + 11;
                    int itemY = hy - 10;
                    for (int item = 0; item < 4; item++) {
                        if (gs.player.actionFlags[item]) {
                            gs.menuSprites[item].drawAt(g, itemX + item * 22, itemY, 3);
                            if (gs.player.mode == item) {
                                gs.optionSprite3.drawAt(g, itemX + item * 22, itemY, 3);
                            }
                        }
                    }
                    int shown = 0;
                    for (int slot = 0; slot < 10; slot++) {
                        if (gs.player.actionSlots[slot] != -1) {
                            byte kind = gs.player.actionSlots[slot];
                            int digit;
                            if ((digit = gs.player.actionCounts[kind] - 1) >= 0) {
                                int ix = screenWidth - screenWidth / 10 - shown * 30 * 24 / 24;
                                int iy = screenHeight / 10;
                                gs.pulseAnims[digit].draw(g, ix, iy);
                                gs.spinAnims[kind].draw(g, ix, iy);
                                shown++;
                            }
                        }
                    }
                }
                if (gs.inputEnabled) {
                    gs.fadeAnim.draw(g, screenWidth >> 1, screenHeight >> 1);
                    gs.fadeAnim.findPieceAt(2);
                    int left = (screenWidth >> 1) + Animation.queryBuffer[0];
                    int top = (screenHeight >> 1) + Animation.queryBuffer[1];
                    int width = Animation.queryBuffer[2];
                    int height = Animation.queryBuffer[3];
                    int rowY = top;
                    mainFont.drawString(g, getString(570360270 + gs.battleIndex), screenWidth >> 1, rowY, 17);
                    Sprite leftArrow = isKeyPressed(64) ? gs.arrowSprite : gs.arrowSprite2;
                    Sprite rightArrow = isKeyPressed(32) ? gs.arrowSprite : gs.arrowSprite2;
                    leftArrow.drawAnchored(g, left + (width >> 3), rowY, 24, 2);
                    rightArrow.draw(g, left + width - (width >> 3), rowY);
                    rowY += mainFont.getHeight();
                    String descLabel = getString(570360273);
                    gs.fontRenderer.drawStringAt(g, descLabel, left, rowY);
                    int textX = left + gs.fontRenderer.stringWidth(descLabel);
                    int textW = left + width - textX;
                    gs.messageKey = getString(570360274 + gs.battleIndex);
                    gs.messageLines = gs.fontRenderer.wrapText(gs.messageKey, textW);
                    gs.messageLineCount = gs.messageLines[1].length;
                    gs.messageVisible = height / gs.fontRenderer.getHeight();
                    gs.messageVisible = Math.min(gs.messageVisible, gs.messageLineCount);
                    gs.messageScroll = 0;
                    TextRenderer font = gs.fontRenderer;
                    int lineHeight = font.getHeight();
                    char[] chars = gs.messageLines[0];
                    char[] starts = gs.messageLines[1];
                    char[] lengths = gs.messageLines[2];
                    int lineY = rowY;
                    for (int line = gs.messageScroll; line < gs.messageScroll + gs.messageVisible && line < gs.messageLineCount; line++) {
                        font.drawTextLine(g, chars, starts[line], lengths[line], textX, lineY, textX, lineY, textW, height, 20);
                        lineY += lineHeight;
                    }
                    rowY += gs.fontRenderer.getHeight() * gs.messageVisible;
                    String requiredLabel = getString(570360282);
                    gs.fontRenderer.drawStringAt(g, requiredLabel, left, rowY);
                    gs.fontRenderer.drawStringAt(g, Integer.toString(gs.requiredScores[gs.battleIndex]),
                            left + gs.fontRenderer.stringWidth(requiredLabel), rowY);
                    rowY += gs.fontRenderer.getHeight();
                    String typeLabel = getString(570360278);
                    gs.fontRenderer.drawStringAt(g, typeLabel, left, rowY);
                    gs.fontRenderer.drawStringAt(g, getString(570360279 + gs.battleIndex), left + gs.fontRenderer.stringWidth(typeLabel), rowY);
                    rowY += gs.fontRenderer.getHeight();
                    String collectedLabel = getString(570360277);
                    gs.fontRenderer.drawStringAt(g, collectedLabel, left, rowY);
                    gs.fontRenderer.drawStringAt(g, "" + gs.bestScores[gs.battleIndex],
                            left + gs.fontRenderer.stringWidth(collectedLabel), rowY);
                    rowY += gs.fontRenderer.getHeight();
                    if (gs.bestScores[gs.battleIndex] >= gs.requiredScores[gs.battleIndex]) {
                        gs.cursorSprite.drawAt(g, left + (gs.cursorSprite.getWidth() >> 1), top + height, 36);
                    }
                    int choiceX = left + width * 3 / 5;
                    gs.fontRenderer.drawString(g, getString(570360513), choiceX, rowY, 17);
                    rowY += gs.fontRenderer.getHeight();
                    gs.fontRenderer.drawString(g, getString(570360521), choiceX, rowY, 17);
                    int choiceWidth = gs.fontRenderer.stringWidth(gs.startSelected ? getString(570360513) : getString(570360521));
                    int cursorY = rowY - (gs.startSelected ? gs.fontRenderer.getHeight() : 0) + (gs.fontRenderer.getHeight() >> 1);
                    gs.arrowSprite2.drawAt(g, choiceX - (choiceWidth >> 1) - (gs.fontRenderer.getHeight() >> 2), cursorY, 10);
                }
                if (gs.cameraLocked) {
                    gs.dialogAnim.draw(g, screenWidth >> 1, screenHeight >> 1);
                    pushClip(g);
                    gs.dialogAnim.findPieceAt(0);
                    int left = Animation.queryBuffer[0] + (screenWidth >> 1);
                    int top = Animation.queryBuffer[1] + (screenHeight >> 1);
                    int width = Animation.queryBuffer[2];
                    int height = Animation.queryBuffer[3];
                    arrowUp.drawAnchored(g, screenWidth >> 1, top - 2, 33, 0);
                    arrowDown.drawAnchored(g, screenWidth >> 1, top + height + 2, 17, 0);
                    g.setClip(left, top, width, height);
                    gs.choiceAnim.draw(g, gs.cameraTargetX, gs.cameraTargetY);
                    popClip(g);
                }
                if (gs.mode == 1) {
                    gs.timerPanel.draw(g, 0, 0);
                    gs.scorePanel.drawAt(g, screenWidth, 0, 24);
                    gs.fontRenderer.drawString(g, "" + gs.timeLeft / 1000,
                            gs.timerPanel.getWidth() >> 1, gs.timerPanel.getHeight() >> 1, 3);
                    gs.fontRenderer.drawString(g, "" + gs.battleScore,
                            screenWidth - (gs.scorePanel.getWidth() >> 1), gs.scorePanel.getHeight() >> 1, 3);
                }
                if (gs.fadeLevel != 0) {
                    gs.fillLayer(gs.fadeLevel << 14 | 0xffffff);
                    g.drawRGB(gs.colorBuffer, 0, 0, 0, 0, screenWidth, screenHeight, true);
                }
                gs.drawMessage(g);
                gs.drawChoice(g);
                return;
            }
            case 103:
                clearScreen(g);
                g.setColor(16711680);
                g.drawString("Loading...", screenWidth >> 1, screenHeight >> 1, 65);
                return;
            case 104:
                gameScreen.drawTitle(g);
                break;
            default:
                break;
        }
    }

    private static void releaseGame() {
        gameScreen.reset();
        System.gc();
    }

    public static void changeState(int state) {
        interrupted = false;
        gameMode = state;
        switch (state) {
            case 100:
                resetFlags();
                (gameScreen = new GameScreen()).init();
                return;
            case 101:
                resetFlags();
                setSoftKeyLabels(8);
                gameScreen.update(0);
                return;
            case 103: {
                String text = getString(570360554);
                TextRenderer font = mainFont;
                resetFlags();
                loadingVisible = true;
                loadingText = text;
                loadingFont = font;
                loadingBackground = true;
                dotTimer = 0;
                dotCount = 0;
                setSoftKeyLabels(0);
                stopMusic();
                return;
            }
            case 104:
                setSoftKeyLabels(0);
                resetFlags();
                gameScreen.resetTimers();
                break;
            default:
                break;
        }
    }

    private static void setLocale(String localeName) {
        if ("multi".equals(localeName)) {
            localeIndex = -1;
        } else {
            localeIndex = localeNames.length;
            while (--localeIndex > 0 && !localeNames[localeIndex].equals(localeName)) {
            }
        }
        cache.clear();
    }

    public static byte[] loadData(int keybit) {
        if ((keybit & 0x1F000000) == 0x06000000) {
            keybit = resourceMap[keybit & 0x7FFF];
        }
        Object cachedValue;
        if ((cachedValue = getCached(keybit)) instanceof byte[]) {
            return (byte[]) cachedValue;
        }
        byte[] data = null;
        DataInputStream dIS;
        if ((dIS = openResourceStream(keybit)) != null) {
            try {
                if (loadedBytes != null) {
                    data = loadedBytes;
                    dIS.close();
                } else if (streamLength >= 0) {
                    data = readBytes(dIS, streamLength);
                } else {
                    ByteArrayOutputStream baoS = new ByteArrayOutputStream();
                    int bytesRead;
                    while ((bytesRead = dIS.read(copyBuffer)) != -1) {
                        baoS.write(copyBuffer, 0, bytesRead);
                    }
                    data = baoS.toByteArray();
                    baoS.close();
                    dIS.close();
                }
                putCached(keybit, data);
            } catch (IOException e) {
            }
        }
        return data;
    }

    public static DataInputStream openStream(int keybit) {
        if ((keybit & 0x1F000000) == 0x06000000) {
            keybit = resourceMap[keybit & 0x7FFF];
        }
        Object cachedValue;
        if ((cachedValue = getCached(keybit)) instanceof byte[]) {
            streamLength = (loadedBytes = (byte[]) cachedValue).length;
            return new DataInputStream(new ByteArrayInputStream(loadedBytes));
        }
        return openResourceStream(keybit);
    }

    // Ids with bit 0x20000000 live inside an archive file (file number in bits 16-23,
    // 255 = the current locale's file); other ids are plain JAR resources named by hex id.
    private static DataInputStream openResourceStream(int keybit) {
        streamLength = -1;
        loadedBytes = null;
        try {
            if ((keybit & 0x20000000) != 0) {
                int file = keybit >>> 16 & 0xFF;
                int entry = keybit & 0x7FFF;
                if (file == 0xFF) {
                    file = localeGroups[localeIndex] & 0x7FFF;
                }
                if (file != lastStream) {
                    readIndex(file);
                }
                int index = resIds.length;
                while (--index >= 0 && (resIds[index] & 0x7FFF) != entry) {
                }
                int offset = resOffsets[index];
                int bytesToRead = resOffsets[index + 1] - offset;
                // The archive stream only moves forward; reopen it to go back.
                if (offset < streamPos) {
                    readIndex(file);
                }
                for (int toSkip = offset - streamPos; toSkip > 0; toSkip -= (int) resStream.skip(toSkip)) {
                }
                if (bytesToRead == 0) {
                    loadedBytes = new byte[1];
                } else {
                    loadedBytes = readBytes(resStream, bytesToRead);
                }
                DataInputStream dIS = new DataInputStream(new ByteArrayInputStream(loadedBytes));
                streamPos = resOffsets[index + 1];
                return dIS;
            }
            String resourcePath;
            InputStream is;
            if ((is = (resourcePath = "/" + Integer.toHexString(keybit & 0x7FFF))
                    .getClass().getResourceAsStream(resourcePath)) == null) {
                return null;
            }
            return new DataInputStream(is);
        } catch (IOException e) {
            return null;
        } catch (OutOfMemoryError error) {
            if (cache.size() > 0) {
                cache.clear();
                return openResourceStream(keybit);
            }
            throw error;
        }
    }

    // Opens an archive file and reads its table of entry ids and offsets.
    private static void readIndex(int fileIndex) {
        try {
            if (resStream != null) {
                resStream.close();
            }
            int header;
            boolean sequentialIds = ((header = (resStream = openStream(lastStream = fileIndex & 0x7FFF))
                    .readUnsignedShort()) & 0x8000) != 0;
            boolean wideOffsets = (header & 0x4000) != 0;
            int count;
            resIds = new int[count = resStream.readUnsignedShort()];
            resOffsets = new int[count + 1];
            streamPos = 4 + (count << 1) + 4;
            if (wideOffsets) {
                streamPos += count << 1;
            }
            int firstId = 0;
            if (sequentialIds) {
                firstId = resStream.readUnsignedShort();
                streamPos += 2;
            }
            for (int i = 0; i < count; i++) {
                if (sequentialIds) {
                    resIds[i] = firstId + i;
                } else {
                    resIds[i] = resStream.readUnsignedShort();
                    streamPos += 2;
                }
                resIds[i] |= lastStream << 16 | 0x20000000;
                resOffsets[i] = wideOffsets ? resStream.readInt() : resStream.readUnsignedShort();
            }
            resOffsets[count] = resStream.readInt();
        } catch (IOException e) {
        }
    }

    public static String getString(int keybit) {
        if (localeTest && (keybit & 0x20000000) != 0 && (keybit >>> 16 & 0xFF) == 0xFF) {
            return String.valueOf(keybit);
        }
        if (keybit != 0 && keybit != 32767) {
            try {
                Object cachedValue;
                if ((cachedValue = getCached(keybit)) instanceof String) {
                    return (String) cachedValue;
                }
                byte[] data;
                if (cachedValue instanceof byte[]) {
                    data = (byte[]) cachedValue;
                } else {
                    data = loadData(keybit);
                }
                String text;
                if (data.length == 1 && data[0] == 0) {
                    text = "";
                } else {
                    // Prefix the UTF-8 bytes with their length so readUTF can decode them.
                    short length;
                    byte[] bytes;
                    writeShort(bytes = new byte[(length = (short) data.length) + 2], 0, length);
                    System.arraycopy(data, 0, bytes, 2, length);
                    DataInputStream dIS;
                    text = (dIS = new DataInputStream(new ByteArrayInputStream(bytes))).readUTF();
                    dIS.close();
                }
                putCached(keybit, text);
                return text;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    public static int[] getIntArray(int keybit) {
        if ((keybit & 0x1F000000) == 0x05000000) {
            try {
                DataInputStream dIS = openStream(keybit);
                short count;
                int[] intArray = new int[count = dIS.readShort()];
                for (int i = 0; i < count; i++) {
                    intArray[i] = dIS.readInt();
                }
                dIS.close();
                return intArray;
            } catch (Exception e) {
            }
        }
        if ((keybit & 0x1F000000) == 0x08000000) {
            readIndex(keybit);
            int[] intArray = new int[resIds.length];
            System.arraycopy(resIds, 0, intArray, 0, resIds.length);
            return intArray;
        }
        return new int[]{keybit};
    }

    private static byte[][] loadAll(int[] fileIds) {
        byte[][] data = new byte[fileIds.length][];
        loadIndex = 0;
        while (loadIndex < fileIds.length) {
            while (loadWait) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
            data[loadIndex] = loadData(fileIds[loadIndex]);
            if (loadIndex % 5 == 0) {
                Thread.yield();
            }
            loadIndex++;
        }
        return data;
    }

    private static void removeCached(int keybit) {
        cache.remove(new Integer(keybit & 0x7FFF));
    }

    private static Object getCached(int keybit) {
        Integer key = new Integer(keybit & 0x7FFF);
        Object result;
        if ((result = cache.get(key)) != null && noCache) {
            cache.remove(key);
        }
        return result;
    }

    private static void putCached(int keybit, Object value) {
        if (!noCache && value != null) {
            cache.put(new Integer(keybit & 0x7FFF), value);
        }
    }

    private static void loadTables() {
        if (sectionLoaded != null) {
            return;
        }
        try {
            DataInputStream stream = openStream(50332403);
            removeCached(50332403);
            groupSizes = new short[23];
            for (int idx = 0; idx < 23; idx++) {
                groupSizes[idx] = stream.readShort();
            }
            tileSprites = new Sprite[950];
            tileSpriteIds = new short[1272];
            tileOrient = new byte[1272];
            tileVariant = new byte[1272];
            for (int idx = 0; idx < 1272; idx++) {
                tileSpriteIds[idx] = stream.readShort();
                tileOrient[idx] = stream.readByte();
                tileVariant[idx] = stream.readByte();
            }
            objectIds = new int[41];
            objW = new short[41];
            objH = new short[41];
            objTypes = new byte[41];
            for (int idx = 0; idx < 41; idx++) {
                objectIds[idx] = stream.readInt();
                objW[idx] = stream.readShort();
                objH[idx] = stream.readShort();
                objTypes[idx] = stream.readByte();
            }
            sectionLoaded = new boolean[32];
            sectionMeta = new int[32][][];
            pieceCounts = new short[32];
            pieceTileCounts = new byte[32][];
            pieceTiles = new short[32][][];
            pieceTileOffsets = new int[32][][];
            pieceSetCounts = new short[32];
            pieceSetSizes = new byte[32][];
            pieceSetPieces = new short[32][][];
            pieceSetOffsets = new int[32][][];
            sequenceCounts = new short[32];
            sequenceLengths = new short[32][];
            sequencePieceSets = new short[32][][];
            sequenceDurations = new int[32][][];
            sectionSizes = new byte[32];
            sectionPresent = new boolean[32][];
            sectionMasks = new byte[32][][];
            stream.close();
        } catch (Exception e) {
        }
    }

    // Reads a section's tables once, then loads the tile images its first mask needs.
    public static void loadAnimSet(int animSet, int var) {
        try {
            if (!sectionLoaded[animSet]) {
                sectionLoaded[animSet] = true;
                DataInputStream stream = openStream(animSet + 50332404);
                removeCached(animSet + 50332404);
                short countA = stream.readShort();
                pieceCounts[animSet] = countA;
                pieceTileCounts[animSet] = new byte[countA];
                pieceTiles[animSet] = new short[countA][];
                pieceTileOffsets[animSet] = new int[countA][];
                for (int i = 0; i < countA; i++) {
                    byte n = stream.readByte();
                    pieceTileCounts[animSet][i] = n;
                    pieceTiles[animSet][i] = new short[n];
                    pieceTileOffsets[animSet][i] = new int[n];
                    for (int j = 0; j < n; j++) {
                        pieceTiles[animSet][i][j] = stream.readShort();
                        pieceTileOffsets[animSet][i][j] = stream.readShort() << 16 | 0xffff & stream.readShort();
                    }
                }
                short countB = stream.readShort();
                pieceSetCounts[animSet] = countB;
                pieceSetSizes[animSet] = new byte[countB];
                pieceSetPieces[animSet] = new short[countB][];
                pieceSetOffsets[animSet] = new int[countB][];
                for (int i = 0; i < countB; i++) {
                    byte n = stream.readByte();
                    pieceSetSizes[animSet][i] = n;
                    pieceSetPieces[animSet][i] = new short[n];
                    pieceSetOffsets[animSet][i] = new int[n];
                    for (int j = 0; j < n; j++) {
                        pieceSetPieces[animSet][i][j] = stream.readShort();
                        pieceSetOffsets[animSet][i][j] = stream.readShort() << 16 | 0xffff & stream.readShort();
                    }
                }
                short countC = stream.readShort();
                sequenceCounts[animSet] = countC;
                sequenceLengths[animSet] = new short[countC];
                sequencePieceSets[animSet] = new short[countC][];
                sequenceDurations[animSet] = new int[countC][];
                for (int i = 0; i < countC; i++) {
                    byte n = stream.readByte();
                    sequenceLengths[animSet][i] = (short) n;
                    sequencePieceSets[animSet][i] = new short[n];
                    sequenceDurations[animSet][i] = new int[n];
                    for (int j = 0; j < n; j++) {
                        sequencePieceSets[animSet][i][j] = stream.readShort();
                        sequenceDurations[animSet][i][j] = 10 * stream.readShort();
                    }
                }
                byte maskCount = stream.readByte();
                sectionMeta[animSet] = new int[maskCount][];
                sectionSizes[animSet] = maskCount;
                sectionPresent[animSet] = new boolean[maskCount];
                sectionMasks[animSet] = new byte[maskCount][];
                for (int i = 0; i < maskCount; i++) {
                    int bits = stream.readUnsignedShort();
                    byte[] array;
                    writeShort(array = new byte[4 + (bits + 7) / 8], 0, (short) bits);
                    stream.readFully(array, 2, 2 + (bits + 7) / 8);
                    sectionMasks[animSet][i] = array;
                }
                stream.close();
            }
        } catch (Exception e) {
        }
        if (!sectionPresent[animSet][0]) {
            sectionPresent[animSet][0] = true;
            byte[] needed;
            writeShort(needed = new byte[123], 0, (short) 950);
            int[] ids = null;
            // First pass collects the image resources to preload, second pass loads them.
            for (int pass = 0; pass < 2; pass++) {
                for (int tile = 0; tile < 1272; tile++) {
                    if (isBitSet(sectionMasks[animSet][0], tile)) {
                        short spriteId = tileSpriteIds[tile];
                        Sprite sprite = getSprite(tile, true);
                        byte bit = tileOrient[tile];
                        if ((sprite.flags & 1 << bit + 24) == 0) {
                            if (pass == 0) {
                                if (sprite.image == null) {
                                    int added = 0;
                                    int byteIndex = 4 + spriteId / 8;
                                    byte old = needed[byteIndex];
                                    if (!isBitSet(needed, spriteId)) {
                                        needed[byteIndex] = (byte) (old | 1 << spriteId % 8);
                                        added = 1;
                                    }
                                    writeShort(needed, 2, (short) (readCount(needed) + added));
                                } else {
                                    sprite.load((byte[]) null, bit);
                                }
                            } else {
                                sprite.load(loadData(encodeTile(spriteId)), bit);
                            }
                        }
                    }
                }
                if (pass == 0) {
                    ids = new int[readCount(needed)];
                    int n = 0;
                    for (int k = 0; k < 950; k++) {
                        if (isBitSet(needed, k)) {
                            ids[n++] = encodeTile(k);
                        }
                    }
                    loadAll(ids);
                } else {
                    for (int k = 0; k < ids.length; k++) {
                        if ((ids[k] & 0x40000000) == 0) {
                            removeCached(ids[k]);
                        }
                    }
                }
            }
        }
    }

    // Releases the section's tile images that no other present section still uses.
    public static void unloadAnimSet(int animSet, int var) {
        if (sectionLoaded[animSet]) {
            boolean released;
            if (sectionPresent[animSet][0]) {
                sectionPresent[animSet][0] = false;
                for (int tile = 0; tile < 1272; tile++) {
                    Sprite sprite;
                    if ((sprite = getSprite(tile, false)) != null) {
                        boolean inUse = false;
                        for (int other = 0; other < 32 && !inUse; other++) {
                            if (sectionLoaded[other]) {
                                for (int j = 0; j < sectionSizes[other]; j++) {
                                    if (sectionPresent[other][j] && isBitSet(sectionMasks[other][j], tile)) {
                                        inUse = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!inUse) {
                            byte bit = tileOrient[tile];
                            sprite.flags &= ~(1 << bit + 24);
                            if (!sprite.isLoaded()) {
                                sprite.image = null;
                            }
                            if (sectionMeta[animSet][0] != null && sprite.frameIds != null) {
                                int[] scales = sectionMeta[animSet][0];
                                if (sprite.frameIds != null) {
                                    int removed = 0;
                                    for (int k = 0; k < scales.length; k++) {
                                        int index;
                                        if ((index = sprite.findScale(scales[k])) != -1) {
                                            removed++;
                                            for (; index < sprite.frameIds.length - 1; index++) {
                                                sprite.frameIds[index] = sprite.frameIds[index + 1];
                                                sprite.frames[index] = sprite.frames[index + 1];
                                            }
                                        }
                                    }
                                    if (sprite.frameIds.length == removed) {
                                        sprite.frameIds = null;
                                        sprite.frames = null;
                                    } else {
                                        int[] array = new int[sprite.frameIds.length - removed];
                                        Image[] images = new Image[sprite.frames.length - removed];
                                        System.arraycopy(sprite.frameIds, 0, array, 0, array.length);
                                        System.arraycopy(sprite.frames, 0, images, 0, images.length);
                                        sprite.frameIds = array;
                                        sprite.frames = images;
                                    }
                                }
                            }
                            if (!sprite.isLoaded()) {
                                setSprite(tile, null);
                            }
                        }
                    }
                }
                sectionMeta[animSet][0] = null;
                released = true;
            } else {
                released = false;
            }
            if (released) {
                boolean anyPresent = false;
                for (int i = 0; i < sectionSizes[animSet]; i++) {
                    if (sectionPresent[animSet][i]) {
                        anyPresent = true;
                        break;
                    }
                }
                if (!anyPresent && sectionLoaded[animSet]) {
                    sectionLoaded[animSet] = false;
                    sectionMeta[animSet] = null;
                    pieceTileCounts[animSet] = null;
                    pieceTiles[animSet] = null;
                    pieceTileOffsets[animSet] = null;
                    pieceSetSizes[animSet] = null;
                    pieceSetPieces[animSet] = null;
                    pieceSetOffsets[animSet] = null;
                    sequenceLengths[animSet] = null;
                    sequencePieceSets[animSet] = null;
                    sequenceDurations[animSet] = null;
                    sectionPresent[animSet] = null;
                    sectionMasks[animSet] = null;
                }
            }
        }
    }

    public static int getTileType(int tileId) {
        if (isTile(tileId)) {
            return tileVariant[tileId];
        }
        return objTypes[tileId - 1272];
    }

    // Returns width << 16 | height; tiles with orientation bit 4 are rotated.
    static int getTileSize(int tileId) {
        int w;
        int h;
        if (isTile(tileId)) {
            Sprite sprite = getSprite(tileId, false);
            if ((tileOrient[tileId] & 4) == 0) {
                w = sprite.getWidth();
                h = sprite.getHeight();
            } else {
                w = sprite.getHeight();
                h = sprite.getWidth();
            }
        } else {
            int index = tileId - 1272;
            w = objW[index];
            h = objH[index];
        }
        return w << 16 | h;
    }

    static boolean isTile(int objId) {
        if (objId < 1272) {
            return true;
        }
        return false;
    }

    static boolean isPlaceholder(int objId) {
        if (objId >= 1272 && objectIds[objId - 1272] == -1) {
            return true;
        }
        return false;
    }

    private static void setSprite(int tileId, Sprite sprite) {
        tileSprites[tileSpriteIds[tileId]] = sprite;
    }

    static Sprite getSprite(int tileId, boolean create) {
        Sprite sprite = tileSprites[tileSpriteIds[tileId]];
        if (create && sprite == null) {
            sprite = new Sprite();
            setSprite(tileId, sprite);
        }
        return sprite;
    }

    static byte getTileFlags(int tileId) {
        return tileOrient[tileId];
    }

    // Maps a tile image index to its archive resource id; groupSizes splits indices into files.
    private static int encodeTile(int idx) {
        int group = 0;
        for (int rest = idx; rest >= groupSizes[group]; rest -= groupSizes[group], group++) {
        }
        return 570950420 + (group << 16) + idx;
    }

    private static void readHeader(DataInputStream in) throws IOException {
        saveVersion = in.readInt();
        for (int i = 0; i < 5; i++) {
            highScoreNames[i] = in.readUTF();
            highScores[i] = in.readInt();
        }
    }

    private static void writeHeader(DataOutputStream out) throws IOException {
        out.writeInt(saveVersion);
        for (int i = 0; i < 5; i++) {
            out.writeUTF(highScoreNames[i]);
            out.writeInt(highScores[i]);
        }
    }

    private static void initLevelNames() {
        for (int i = 0; i < 5; i++) {
            highScores[i] = (5 - i) * 10;
            highScoreNames[i] = scoreName + " " + (i + 1);
        }
    }

    private static void resetFlags() {
        menuVisible = false;
        textVisible = false;
        scoresVisible = false;
        loadingVisible = false;
    }

    private static void showMenu(String[] items, TextRenderer font) {
        showMenuAt(items, font, 0, screenWidth, screenHeight);
    }

    private static void showMenuAt(String[] items, TextRenderer font, int y, int width, int height) {
        resetFlags();
        menuVisible = true;
        menuEntries = items;
        menuTitle = null;
        menuSubtitle = null;
        menuFont = font;
        menuY = y;
        menuWidth = width;
        menuHeight = height;
        entryCount = menuEntries.length;
        int space = menuHeight;
        if (menuTitle != null) {
            space -= menuFont.getHeight();
        }
        if (screenId != 4) {
            space -= arrowHeight + arrowHeight;
        }
        visibleCount = Math.min(space / (menuFont.getHeight() + 8), entryCount);
        firstVisible = 0;
        selectedIndex = 0;
        scrollOffset = 0;
    }

    // Selects a menu entry, scrolling the visible window (animated or at once) if needed.
    private static void setSelected(int idx, boolean animate) {
        boolean needsScroll = false;
        if (Math.abs(selectedIndex - idx) > 1) {
            needsScroll = true;
        } else if (visibleCount != entryCount) {
            int target = (idx + menuEntries.length) % menuEntries.length;
            needsScroll = true;
            for (int i = firstVisible; i < firstVisible + visibleCount; i++) {
                if ((i + menuEntries.length) % menuEntries.length == target) {
                    needsScroll = false;
                    break;
                }
            }
        }
        int direction;
        if ((direction = selectedIndex - idx) != 0) {
            direction /= Math.abs(direction);
        }
        int newSelected = (idx + menuEntries.length) % menuEntries.length;
        if (needsScroll) {
            if (animate) {
                scrollOffset = direction * (menuFont.getHeight() + 8);
                firstVisible = (firstVisible - direction + menuEntries.length) % menuEntries.length;
            } else if (newSelected >= visibleCount) {
                if (newSelected > selectedIndex) {
                    firstVisible = newSelected - visibleCount + 1;
                } else {
                    firstVisible = newSelected;
                }
            } else if (newSelected == 0) {
                firstVisible = 0;
            } else {
                firstVisible = Math.max(firstVisible - 1, 0);
            }
        }
        selectedIndex = newSelected;
    }

    private static void drawBackground(Graphics g) {
        g.setColor(4370167);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (backgroundAnim != null) {
            backgroundAnim.draw(g, 0, 0);
        }
        int y = 2;
        if (titleTop != null) {
            titleTop.drawAt(g, screenWidth >> 1, 2, 17);
            y = 2 + titleTop.getHeight();
        }
        if (titleLogo != null) {
            titleLogo.drawAt(g, screenWidth >> 1, y, 17);
            y += titleLogo.getHeight();
        }
        if (titleBadge != null) {
            titleBadge.drawAt(g, (screenWidth + titleLogo.getWidth() >> 1) - 12, y + 5, 36);
        }
        if (titleOverlay != null) {
            titleOverlay.drawAt(g, screenWidth >> 1, y, 17);
        }
    }

    // Loading text with animated dots and, during level loading, a progress bar.
    private static void drawHud(Graphics g) {
        if (!loadingVisible) {
            return;
        }
        if (loadingBackground) {
            drawBackground(g);
        }
        int textW = loadingFont.stringWidth(loadingText);
        int dotWidth = loadingFont.charsWidth(dotChars);
        int x = screenWidth - loadingFont.stringWidth(loadingText) >> 1;
        int baseY = screenHeight * 3 >> 2;
        int y = baseY - (progressTop.getHeight() >> 1);
        loadingFont.drawString(g, loadingText, x, y, 36);
        int dotX = x + (textW + 1);
        for (int i = 0; i < dotCount; i++) {
            loadingFont.drawChars(g, dotChars, dotX, y);
            dotX += dotWidth + 2;
        }
        if (gameScreen != null) {
            progressTop.drawAt(g, screenWidth >> 1, screenHeight * 3 >> 2, 33);
            progressBottom.drawAt(g, screenWidth >> 1, screenHeight * 3 >> 2, 17);
            int barX = screenWidth - progressFill.getWidth() >> 1;
            int barWidth = progressFill.getWidth() * gameScreen.loadStep / 9;
            pushClip(g);
            g.setClip(barX, screenHeight * 3 >> 2, barWidth, progressFill.getHeight());
            progressFill.drawAt(g, barX + barWidth, screenHeight * 3 >> 2, 24);
            popClip(g);
        }
    }

    private static void showText(String text, TextRenderer font, int y, int width, int height) {
        resetFlags();
        textVisible = true;
        textFont = font;
        textY = y;
        textWidth = width;
        textHeight = height;
        textLineCount = (textLines = textFont.wrapText(text, textWidth))[1].length;
        textVisibleLines = Math.min((textHeight - (arrowHeight + arrowHeight)) / textFont.getHeight(), textLineCount);
        textFirstLine = 0;
    }

    public static int combineTransform(int transform, int other) {
        return other ^ (transform & 4 | transform << (other >> 2) & 2 | transform >> (other >> 2) & 1);
    }

    // Leaves the current screen and sets up the next one; 1 pops the state stack.
    public static void changeScreen(int nextState) {
        if (screenId == 30) {
            gamePending = true;
        }
        int restoreIndex = -1;
        switch (screenId) {
            case 23:
                saveSettings();
                break;
            case 26:
                gameScreen.endMessage();
                if (savedScript != 0) {
                    gameScreen.loadMessage(savedScript);
                    gameScreen.messageScroll = savedScriptPos;
                    savedScript = 0;
                    savedScriptPos = 0;
                }
                break;
            case 31:
                stringTable[0] = null;
                confirmState = 0;
                cancelState = 1;
                break;
            default:
                break;
        }
        int softKeys = 0;
        switch (nextState) {
            case 1: {
                // Stack entries hold the screen in the low 16 bits and the selected entry above.
                int entry;
                nextState = (entry = stateStack[--stateStackSize]) & 0xffff;
                restoreIndex = entry >>> 16;
                break;
            }
            case 6:
                if (noSound) {
                    SoundPlayer.soundEnabled = false;
                    nextState = 9;
                    break;
                }
                confirmState = 7;
                cancelState = 8;
                stringTable[0] = getString(570360523);
                nextState = 31;
                break;
            case 14:
                titleTimer = 0;
                resetFlags();
                backgroundAnim.playOnce(0);
                pressKeyText = null;
                if (enabledFlags[2]) {
                    pressKeyText = getString(570360556);
                    break;
                }
                pressKeyText = getString(570360470);
                break;
            case 24:
                deleteRecordStore(1);
                deleteRecordStore(0);
                initLevelNames();
                nextState = 41;
                break;
            case 35:
                targetUrl = upsellUrl;
                if ("2".equals(wapType)) {
                    stringTable[0] = getString(570360509);
                    confirmState = 37;
                    nextState = 31;
                    break;
                }
                nextState = 36;
                break;
            default:
                break;
        }
        boolean handled = false;
        if (enabledFlags[2]) {
            int demoScreen = 0;
            switch (nextState) {
                case 32: {
                    String text = replaceAll(demoInfo, "|", "\n");
                    int top = screenHeight >> 3;
                    if (titleLogo != null) {
                        top = 10 + titleLogo.getHeight();
                    }
                    if (titleTop != null) {
                        top += titleTop.getHeight();
                    }
                    if (titleOverlay != null) {
                        top += titleOverlay.getHeight();
                    }
                    showText(text, mainFont, top, screenWidth, screenHeight - top);
                    setSoftKeyLabels(3);
                    demoScreen = 32;
                    break;
                }
                case 33:
                    upgradeOffered = "2".equals(wapType);
                    upgradeOffered = true;
                    confirmState = 37;
                    stringTable[0] = demoUpgradePrompt;
                    if (demoReturnState >= 100) {
                        cancelState = 39;
                    } else {
                        cancelState = 1;
                    }
                    targetUrl = demoUrl;
                    demoScreen = 31;
                    break;
                case 34: {
                    int top = screenHeight >> 3;
                    if (titleLogo != null) {
                        top = 10 + titleLogo.getHeight();
                    }
                    if (titleTop != null) {
                        top += titleTop.getHeight();
                    }
                    if (titleOverlay != null) {
                        top += titleOverlay.getHeight();
                    }
                    showText(demoPlayExp, mainFont, top, screenWidth, screenHeight - top);
                    setSoftKeyLabels(1);
                    demoScreen = 34;
                    demoReturnState = screenId;
                    break;
                }
                default:
                    break;
            }
            if (demoScreen != 0) {
                nextState = demoScreen;
                handled = demoScreen != 31;
            }
        }
        if (!handled) {
            if (nextState >= 100) {
                stateStackSize = 0;
                changeState(nextState);
            } else {
                switch (nextState) {
                    case 4:
                        if (mainFont == null) {
                            mainFont = new TextRenderer(144118134473753296L);
                        }
                        showMenu(localeTitles, mainFont);
                        softKeys = 1;
                        break;
                    case 9: {
                        resetFlags();
                        int logoHeight = logoSprite.getHeight();
                        (splashFrames = new Sprite[3])[0] = new Sprite(logoSprite, 0, 60, logoHeight);
                        splashFrames[1] = new Sprite(logoSprite, 0, 79, logoHeight);
                        splashFrames[2] = logoSprite;
                        splashTime = 0;
                        splashTravel = screenWidth + logoSprite.getWidth() >> 1;
                        splashBounce = (screenHeight - logoHeight) / 2;
                        logoX = (screenWidth - logoSprite.getWidth()) / 2;
                        logoY = splashBounce;
                        playMusic(184550051, false);
                        break;
                    }
                    case 10:
                        splashTime = 0;
                        splashX = logoX;
                        splashY = logoY;
                        setTimer(1, 250);
                        timerReload[1] = 250;
                        break;
                    case 11:
                        splashFrame = logoSprite;
                        setTimer(1, 800);
                        break;
                    case 12:
                        startThread(0, (Object[]) null);
                        break;
                    case 13:
                        splashTime = 0;
                        resetFlags();
                        setTimer(1, 1000);
                        stopMusic();
                        SoundPlayer.release(184550051);
                        playMusic(0, true);
                        break;
                    case 14:
                    case 15:
                        splashFrame = splashFrames[0];
                        splashLine1 = getString(570360477);
                        splashLine2 = getString(570360472);
                        break;
                    case 17:
                        backgroundAnim.playOnce(1);
                        break;
                    case 18:
                        String[] shownItems = mainMenuItems;
                        if (!enabledFlags[2]) {
                            if (recordStoreExists(1)) {
                                // Continue comes first; New game stays, behind the overwrite prompt.
                                shownItems = new String[mainMenuItems.length + 1];
                                shownItems[0] = getString(570360469);
                                System.arraycopy(mainMenuItems, 0, shownItems, 1, mainMenuItems.length);
                            }
                        }
                        splashFrames = null;
                        splashFrame = null;
                        logoSprite = null;
                        unloadAnimSet(23, 0);
                        titleMenuLayout = true;
                        (backgroundAnim = new Animation(29, 0)).playSequence(1);
                        showMenuAt(shownItems, mainFont, titleHeight, screenWidth, screenHeight - titleHeight);
                        targetUrl = null;
                        softKeys = 3;
                        stateStackSize = 0;
                        stopMusic();
                        playMusic(184550053, true);
                        break;
                    case 20:
                        resetFlags();
                        scoresVisible = true;
                        scoreNames = highScoreNames;
                        scoreValues = highScores;
                        scoreFont = mainFont;
                        scoreNameX = 10;
                        scoreValueX = screenWidth - 20;
                        scoreAreaHeight = screenHeight;
                        scoreCount = scoreNames.length;
                        scoreVisibleCount = Math.min((scoreAreaHeight - (arrowHeight + arrowHeight)) / (scoreFont.getHeight() + 5),
                                scoreCount);
                        scoreFirst = 0;
                        if (screenId == 29) {
                            stateStackSize = 0;
                            softKeys = 1;
                        }
                        break;
                    case 23:
                        buildMenuItems();
                        if (titleMenuLayout) {
                            showMenuAt(optionItems, mainFont, titleHeight >> 1, screenWidth, screenHeight - (titleHeight >> 1));
                        } else {
                            showMenu(optionItems, mainFont);
                        }
                        softKeys = 4;
                        break;
                    case 25:
                        showText(getString(570360142), mainFont, titleHeight, screenWidth, screenHeight - titleHeight);
                        break;
                    case 26:
                        resetFlags();
                        if (gameScreen.messageActive) {
                            savedScript = gameScreen.messageIndex;
                            savedScriptPos = gameScreen.messageScroll;
                        }
                        gameScreen.loadMessage(570360069 + gameScreen.musicTrack);
                        break;
                    case 27: {
                        String about;
                        if (cheatsEnabled) {
                            about = formatString(getString(570360561),
                                    new String[]{getString(570360526), version, getString(570360503), getString(570360484),
                                            getString(570360473), "$Name: DRAGON_20100211-0038_J $", getString(570360477),
                                            getString(570360472), getString(570360508)});
                        } else {
                            about = formatString(getString(570360561),
                                    new String[]{getString(570360526), version, getString(570360503), getString(570360484),
                                            getString(570360473), "", getString(570360477), getString(570360472), ""});
                        }
                        showText(about, mainFont, titleHeight, screenWidth, screenHeight - titleHeight);
                        break;
                    }
                    case 28:
                        stateStackSize = 0;
                        pressedKeys = 0;
                        break;
                    case 30:
                        titleMenuLayout = false;
                        showMenu(pauseMenuItems, mainFont);
                        softKeys = 3;
                        break;
                    case 31: {
                        // Yes/no dialog; a '|' in the message splits title and subtitle.
                        String message = stringTable[0];
                        String first = message;
                        String second = null;
                        int split;
                        if (message != null && (split = message.indexOf(124)) != -1) {
                            first = message.substring(0, split);
                            second = message.substring(split + 1);
                        }
                        stringTable[1] = first;
                        stringTable[2] = second;
                        resetFlags();
                        menuVisible = true;
                        menuEntries = yesNoItems;
                        menuTitle = stringTable[1];
                        menuSubtitle = stringTable[2];
                        if (stringTable[2] != null && menuSubtitle.length() <= 0) {
                            menuSubtitle = null;
                        }
                        menuFont = mainFont;
                        menuY = 0;
                        menuWidth = screenWidth;
                        menuHeight = screenHeight;
                        entryCount = menuEntries.length;
                        int space = menuHeight;
                        if (menuTitle != null) {
                            space -= menuFont.getHeight();
                        }
                        if (menuSubtitle != null) {
                            space -= menuFont.getHeight();
                        }
                        visibleCount = Math.min((space - (arrowHeight + arrowHeight)) / (menuFont.getHeight() + 8), entryCount);
                        firstVisible = 0;
                        selectedIndex = 0;
                        scrollOffset = 0;
                        softKeys = 1;
                        break;
                    }
                    case 36: {
                        String text = replaceAll(getString(570360517), "|", "\n");
                        showText(replaceAll(text, "%0s", targetUrl), mainFont, titleHeight, screenWidth, screenHeight - titleHeight);
                        break;
                    }
                    case 37:
                    case 39:
                        resetFlags();
                        stateStackSize = 0;
                        break;
                    case 41: {
                        int reserved = screenHeight >> 3;
                        if (titleLogo != null) {
                            reserved += titleLogo.getHeight();
                        }
                        showText(getString(570360480), mainFont, screenHeight >> 1, screenWidth, screenHeight - reserved >> 1);
                        break;
                    }
                    case 42: {
                        int reserved = screenHeight >> 3;
                        if (titleLogo != null) {
                            reserved += titleLogo.getHeight();
                        }
                        deleteRecordStore(1);
                        showText(getString(570360480), mainFont, screenHeight >> 1, screenWidth, screenHeight - reserved >> 1);
                        softKeys = 1;
                        break;
                    }
                    default:
                        break;
                }
                if (stateStackSize > 0) {
                    softKeys |= 2;
                }
                setSoftKeyLabels(softKeys);
                redrawScreen = true;
            }
        }
        if (nextState == 1) {
            changeScreen(nextState);
        } else {
            screenId = nextState;
        }
        if (menuVisible && restoreIndex != -1) {
            setSelected(restoreIndex, false);
        }
    }

    private static void pushState() {
        stateStack[stateStackSize++] = screenId | selectedIndex << 16;
    }

    // Preloads resources and builds the splash frames on a background thread.
    public static void loadSplash() {
        try {
            Thread.sleep(20L);
        } catch (Exception e) {
        }
        int[] preload = getIntArray(622789259);
        int[] frameList = getIntArray(622789254);
        loadedFrames = 0;
        loadAll(preload);
        noCache = true;
        splashFrames = new Sprite[frameList.length];
        for (int i = 0; i < frameList.length; i++) {
            splashFrames[i] = new Sprite(loadResource(frameList[i]));
            loadedFrames++;
        }
        noCache = false;
        defaultName = getString(570360502);
    }

    private static void buildMenuItems() {
        Vector values = new Vector(4);
        if (!noSound) {
            values.addElement(getString(570360527) + " "
                    + (SoundPlayer.soundEnabled ? getString(570360531) : getString(570360505)));
        }
        if (!musicOptionHidden) {
            values.addElement(getString(570360516) + " "
                    + (SoundPlayer.musicEnabled ? getString(570360531) : getString(570360505)));
        }
        if (resetOptionShown) {
            values.addElement(getString(570360504));
        }
        optionItems = vectorToArray(values);
    }

    public static void playMusic(int music, boolean loop) {
        if (noSound) {
            return;
        }
        if (SoundPlayer.soundEnabled && music != 0) {
            currentMusic = music;
            musicLoop = loop;
            SoundPlayer.play(music, loop);
        }
    }

    public static void stopMusic() {
        if (noSound) {
            return;
        }
        currentMusic = 0;
        musicLoop = false;
        SoundPlayer.stop();
    }
}
