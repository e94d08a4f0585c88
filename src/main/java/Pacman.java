/*
 * Runs a maze-chase arcade game on a MIDP phone. The MIDlet holds all game data in int arrays
 * addressed by index. Its inner canvas loads a binary table file, a sprite sheet and eight MIDI
 * tunes on a background thread, then loops: tick steps the game-sequence machine and moves the
 * player and ghosts, and a synchronous repaint draws the current screen, paces the frame and
 * counts down millisecond timers. state[3] holds the screen mode, state[1] the sequence step and
 * state[0] the redraw requests; key and command callbacks only set these values for the loop to
 * act on. The sound setting and best score persist in a one-record store.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Pacman extends MIDlet{

    /**
     * Discards every message, so the many log calls have no effect beyond building their strings.
     */
    public void log(String message){
    }


    /**
     * Treats appProperties as alternating key/value pairs and returns the string after a matching
     * entry, or "0" when nothing matches. The loop visits every index, not only the even key
     * positions, and keeps scanning after a hit, so the last match wins. For example, the key at
     * index 4 yields the value at index 5. Callers parse the result with Integer.parseInt.
     */
    public String lookupProperty(String key){
        String result="0";
        log("DCgetProp: "+key);
        boolean found=false;
        for(int i=0;i<appProperties.length-1;i++){
            if(key.compareTo(appProperties[ i ])==0){
                log("match @" + i + "=" + key);
                found=true;
                result=appProperties[ i +1];
            }
        }
        if(found==false){
            log("########### DCgetProp WARN ############");
            log("couldn't find val for:" + key);
        }
        log("returning: "+result);
        return result;
    }

    // Key/value pairs read through lookupProperty
    public static final String[] appProperties ={
        "NAMCO-MINHI", "30000",
        "NAMCO-DDSS", "1",
        "NAMCO-LOOP", "3",
        "NAMCO-WAIT", "40",
        "NAMCO-CBWT", "100",
        "NAMCO-DBUG", "0"
    };

    private static Pacman instance;

    /**
     * Help screen text. A line starting with %CENTER% is drawn centred, and each leading %INDENT%
     * becomes one space. wrapText replaces this array with lines split to the screen width, so it
     * must run before visibleLines is computed.
     */
    String[] helpLines = {
        "%CENTER%[C\u00f3mo jugar]",
        " ",
        "%CENTER%--Resumen-- ",
        "Gu\u00ede a Pac-Man por el laberinto, evite los fantasmas y engulla todos los pac-puntos amarillos. \u00a1Al masticar las bolas de energ\u00eda grandes se puede volver la tortilla y podr\u00e1 zamparse a los molestos fantasmas!",
        " ",
        "%CENTER%--Consejos para jugar-- ",
        "Para obtener mejores resultados, inicie el giro un poco antes de llegar a la siguiente intersecci\u00f3n del laberinto.",
        " ",
        "%CENTER%--Controles--",
        "1. Pantalla de t\u00edtulo",
        "Comenzar la partida:",
        "%INDENT%%INDENT%pulse la tecla de navegaci\u00f3n central.",
        "Ayuda:",
        "%INDENT%%INDENT%pulse la tecla de funci\u00f3n derecha.",
        "Salir:",
        "%INDENT%%INDENT%pulse la tecla de funci\u00f3n izquierda.",
        "2. C\u00f3mo jugar",
        "Movimiento:",
        "%INDENT%%INDENT%pulse las teclas de navegaci\u00f3n.",
        "Pausar la partida:",
        "%INDENT%%INDENT%pulse la tecla de funci\u00f3n izquierda.",
        "Ayuda:",
        "%INDENT%%INDENT%pulse la tecla de funci\u00f3n derecha.",
        "3. Pantalla de pausa",
        "Reanudar la partida:",
        "%INDENT%%INDENT%pulse la tecla de funci\u00f3n izquierda.",
        "Volver al t\u00edtulo:",
        "%INDENT%%INDENT%pulse la tecla de funci\u00f3n derecha.",
        " ",
        "Sonido:",
        "%INDENT%%INDENT%pulse la tecla [*] para encender o apagar el sonido.",
        " ",
        "%CENTER%--Sobre los fantasmas--",
        "Hay cuatro fantasmas diferentes que persiguen a Pac-Man por el laberinto:",
        " ",
        "Blinky (ROJO):",
        "%INDENT%%INDENT%el audaz l\u00edder de los fantasmas.",
        "Pinky (ROSA):",
        "%INDENT%%INDENT%es inteligente y vale para tender emboscadas a Pac-Man.",
        "Inky (AZUL):",
        "%INDENT%%INDENT%es un poco despistado, \u00a1pero no deje que se acerque demasiado!",
        "Clyde (NARANJA):",
        "%INDENT%%INDENT%el fantasma menos inteligente del grupo.",
        " ",
        "%CENTER%--Reglas del juego--",
        "Cada laberinto tiene 240 pac-puntos y 4 bolas de energ\u00eda. \u00a1Para pasar el laberinto tiene que engullirlos todos! Cuidado, cada nuevo laberinto se hace m\u00e1s dif\u00edcil.",
        " ",
        "%CENTER%--Bolas de energ\u00eda-- ",
        "Son los 4 puntos grandes que brillan con intermitencia. Si Pac-Man se come uno, los fantasmas se vuelven azules temporalmente. \u00a1Durante este tiempo puede com\u00e9rselos y obtener puntos extra!",
        " ",
        "%CENTER%--Fruta-- ",
        "De vez en cuando aparecer\u00e1n diferentes tipos de fruta. \u00a1C\u00f3mala para obtener puntos extra!",
        " ",
        "%CENTER%--T\u00faneles de tele-- ",
        "%CENTER%--transporte-- ",
        "Est\u00e1n situados en el lado derecho e izquierdo de la pantalla. Puede utilizarlos para saltar de un lado a otro. Tenga en cuenta que los fantasmas se mueven m\u00e1s despacio en los t\u00faneles.",
        " "
    };


    private Command helpCommand = new Command("Ayuda", Command.STOP, 2);
    private Command menuCommand = new Command("Men\u00fa", Command.STOP, 2);
    private Command pressMenuCommand = new Command("Pulsa la tecla men\u00fa", Command.STOP, 2);
    private Command pauseCommand = new Command("Pausa", Command.STOP, 2);
    private Command resumeCommand = new Command("Reanud.", Command.STOP, 2);
    private Command exitCommand = new Command("Salir", Command.EXIT, 1);



    /**
     * Soft-key commands attached to the canvas. commandAction and the screen-change code refer to
     * them by index: 0 exit, 1 pause, 2 resume, 3 back to the previous screen, 4 help, 5 title and
     * 6 an empty label. clearCommands removes all seven before each new pair is added.
     */
    private Command[] commands = {
        new Command("Salir", Command.STOP, 2),     //0
        new Command("Pausa", Command.STOP, 2),     //1
        new Command("Reanud.", Command.STOP, 2),   //2
        new Command("Men\u00fa", Command.STOP, 2),      //3
        new Command("Ayuda", Command.STOP, 2),     //4
        new Command("T\u00edtulo", Command.STOP, 1),    //5
        new Command("", Command.STOP, 1),          //6
    };


    /**
     * Image drawn at the bottom of the title screen; paint reads its height to lay out the title
     * text.
     */
    Image legalImage = null;
    /**
     * The title prompt toggles visibility whenever the clock passes blinkTime, and the next toggle
     * is then scheduled 750 ms later.
     */
    private long blinkTime = 0L;
    private boolean blinking = false;

    /**
     * Screen mode to restore when leaving help. It is set to 4 instead of 2 when help is opened
     * during play, so the game comes back paused.
     */
    private int previousState = -1;

    /**
     * Help scrolling: visibleLines is how many font-height rows fit, scrollPos is the first line
     * shown, and scrollDelta is the per-frame step (-1, 0 or 1) held while a scroll key is down.
     */
    private int visibleLines = 0;
    private int scrollPos = 0;
    private int scrollDelta = 0;

    /**
     * One player per tune file snd/p0.mid to snd/p7.mid; a slot stays null if creating it threw.
     * musicReady is cleared when a tune starts and set again at end of media, and playMusic checks
     * it.
     */
    private Player[] players = new Player[8];
    private boolean musicReady = true;

    /**
     * Alternates between 0 and 1 each play frame, so the number of logic steps per frame
     * alternates between state[87] and state[87]-1.
     */
    private int frameParity = 0;

    /**
     * Time at which paint next runs a garbage collection and, when no tune is playing, frees all
     * players.
     */
    private long gcTime = 0L;

    // Source rectangles {x, y, width, height} of sprites in the sprite sheet
    static final int[][] spriteRects = {
        {0, 405, 16, 16}, {16, 405, 16, 16}, {32, 405, 16, 16}, {16, 405, 16, 16},
        {0, 373, 32, 32}, {32, 373, 32, 32}, {64, 373, 32, 32}, {32, 373, 32, 32}, {96, 373, 16, 16},
        {112, 373, 16, 16}, {128, 373, 16, 16}, {144, 373, 16, 16}, {128, 389, 16, 16}, {144, 389, 16, 16},
        {96, 389, 16, 16}, {112, 389, 16, 16}, {48, 414, 22, 11}, {70, 414, 22, 11}, {48, 405, 13, 9},
        {61, 405, 13, 9}, {74, 405, 13, 9}, {87, 405, 13, 9}, {100, 405, 13, 9}, {113, 405, 13, 9}, {140, 43, 9, 9},
        {140, 52, 9, 9}, {140, 61, 9, 9}, {140, 70, 9, 9}, {140, 79, 9, 9}, {140, 88, 9, 9}, {140, 97, 9, 9},
        {140, 106, 9, 9}, {140, 115, 9, 9}, {140, 124, 9, 9}, {140, 133, 9, 9}, {140, 142, 9, 9}, {140, 151, 9, 9},
        {140, 160, 9, 9}, {149, 43, 8, 8}, {149, 51, 8, 8}, {149, 59, 8, 8}, {149, 67, 8, 8}, {149, 75, 8, 8},
        {149, 83, 8, 8}, {149, 91, 8, 8}, {149, 99, 8, 8}, {149, 107, 8, 8}, {149, 115, 8, 8}, {149, 123, 8, 8},
        {149, 131, 8, 8}, {149, 139, 8, 8}, {149, 147, 8, 8}, {149, 155, 8, 8}, {149, 163, 8, 8}, {149, 171, 8, 8},
        {149, 179, 8, 8}, {149, 187, 8, 8}, {149, 195, 8, 8}, {149, 203, 8, 8}, {149, 211, 8, 8}, {140, 169, 8, 8},
        {140, 177, 8, 8}, {140, 185, 8, 8}, {140, 193, 8, 8}, {140, 201, 8, 8}, {140, 209, 8, 8}, {140, 217, 8, 8},
        {140, 225, 8, 8}, {140, 313, 15, 5}, {140, 318, 15, 5}, {140, 323, 15, 5}, {140, 328, 15, 5},
        {140, 333, 15, 5}, {140, 338, 15, 5}, {140, 343, 15, 5}, {140, 348, 15, 5}, {140, 353, 15, 5},
        {140, 358, 15, 5}, {140, 363, 15, 5}, {140, 368, 15, 5}
    };

    // Source rectangles {x, y, width, height} of tiles and screen parts in the sprite sheet
    static final int[][] uiRects = {
        {125, 353, 5, 5}, {130, 353, 5, 5}, {135, 353, 5, 5}, {140, 233, 8, 8}, {140, 241, 8, 8},
        {140, 249, 8, 8}, {140, 257, 8, 8}, {140, 265, 8, 8}, {140, 273, 8, 8}, {140, 281, 8, 8}, {140, 289, 8, 8},
        {140, 297, 8, 8}, {140, 305, 8, 8}, {89, 353, 24, 8}, {203, 93, 79, 7}, {0, 364, 33, 7}, {33, 364, 50, 7},
        {83, 364, 50, 7}, {113, 353, 12, 7}, {140, 88, 9, 9}, {0, 0, 160, 43}, {0, 353, 89, 11}, {0, 43, 140, 155},
        {0, 198, 140, 155}
    };

    // Length in milliseconds of each intermission
    static final int[] intermissionLengths = {10500, 10500, 10500};

    // Record store contents: year, month, sound flag, marker, high score (4 bytes), high level (2 bytes)
    static byte[] saveData = new byte[11];
    /**
     * Holds the raw contents of /data.dat: 60 bytes of movement table, 56 of speed table and 168
     * of level table, then 465 bytes packing 930 maze cells two per byte, 284+465 = 749 in all.
     * Java bytes are signed, so stored values above 127 read back negative.
     */
    static byte[] levelData = new byte[749];

    /**
     * One row of eight parameters per level for rows 0 to 20; later levels reuse row 20. Columns
     * as read here: 0 fruit sprite offset, 1 and 2 dots-left thresholds for ghost 0's boost, 3
     * phase-timing row, 4 blue time in seconds, 5 fruit points in hundreds of score units, 6 speed
     * row, 7 release-threshold row.
     */
    int[][] levelParams = new int[21][8];
    /**
     * Shared lookup rows. Rows 3 to 6 are player animation frames per direction. Rows 7 and 8 are
     * the x and y step per direction. Row 14, and the row chosen by levelParms[7], give per-ghost
     * dot counts for release. movementTransposed holds the same data with rows and columns
     * swapped, so each ghost reads its own column as a row: entries 9 and 10 are its corner cell,
     * and entries 11 to 13 its home cell and start direction.
     */
    int[][] movementTable = new int[15][4];
    int[][] movementTransposed = new int[4][15];
    /**
     * Rows chosen by levelParms[6] give speeds in 1/32 steps per call: index 0 or 1 for the player
     * normally or while any ghost is blue, 2 and 3 for boosted ghost 0, 4 for a normal ghost (3
     * plus look 1), 5 for a blue ghost and 6 in the tunnel. Rows levelParms[3]+4 give the seven
     * scatter/chase phase lengths in seconds.
     */
    int[][] speedTable = new int[7][8];
    /**
     * Aliases of movementTable rows 7 and 8, set in the constructor. Because they share those
     * arrays, they see the values loaded later in run().
     */
    int[] dirDeltaX;
    int[] dirDeltaY;

    // Game variables, addressed by index
    int[] state = new int[99];
    /**
     * Direction the player last asked for: 0 right, 1 down, 2 left, 3 up. readDirection leaves it
     * unchanged when no direction bit is set, so a turn stays queued until the maze allows it.
     */
    int requestedDirection;

    // Per ghost: 0 x, 1 y, 2 wrapped x, 3/4 drawn x/y, 5 direction, 6 sprite,
    // 7 look (1 normal, 2 blue, 3 eyes), 8 behaviour, 9 turn blue, 10 reverse,
    // 11 leaving-home step, 12 blue time left, 13 speed accumulator, 14 at home
    int[][] ghostStates = new int[4][15];
    /**
     * Time at which the last paint finished. paint busy-waits from it to pace frames and uses the
     * gap since it to count timers down.
     */
    long frameStart;
    long playStart;
    /**
     * Set by the constructor; pauseApp changes its commands through this reference.
     */
    static GameCanvas canvas = null;
    /**
     * Each direction delta from movementTable rows 7 and 8 is shifted left by scaleShift, read
     * from the properties at startup. scaleUnit, which is 1<<scaleShift, is the nudge used when
     * easing the player toward a cell centre.
     */
    int scaleShift;
    int scaleUnit;

    /**
     * Creates the canvas, whose constructor starts the loading thread, and shows it at once;
     * startApp has nothing left to do.
     */
    public Pacman() {
        instance=this;

        Display.getDisplay(this).setCurrent(canvas = new GameCanvas());
    }

    public void startApp() {

    }

    /**
     * Called when the platform suspends the app. On the title screen it requests a title redraw.
     * During play it switches to paused mode with Title and Resume commands, then falls through to
     * request a full redraw. While already paused it only requests the redraw.
     */
    public void pauseApp() {
        paused = true;

        switch(state[3]) {
            case 1:
                state[0]=1;
                break;
            case 2:
                state[3]=4;
                canvas.clearCommands();
                canvas.addCommand(commands[5]);
                canvas.addCommand(commands[2]);
                // fall through
            case 4:
                state[0]=2;
                break;
            default:
                break;
        }
    }

    /**
     * Only clears running; the loop in run() then ends, stops all music and calls notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) {
        log("+++++++++++++++destroyApp");
        running=false;
    }

    boolean paused = false;
    /**
     * Keeps the loop in run() going; destroyApp clears it.
     */
    boolean running = true;

    private boolean skipRequested = false;


    /**
     * Canvas that owns the maze, images, record store and input, and runs the game loop on its own
     * thread. paint, the key handlers and commandAction are synchronized on the canvas, but tick
     * is not.
     */
    public class GameCanvas extends Canvas implements CommandListener, PlayerListener, Runnable {
        /**
         * Maze cells in 31 rows of 30, row-major; only the first 930 entries are filled. The low
         * nibble is the content: values below 3 are passable, 1 is a dot and 2 an energizer. Bit
         * 0x10 marks the tunnel and bit 0x20 forbids choosing up.
         */
        int[] maze=new int[961];
        /**
         * Texts centred by paint in mode 0 while loading.
         */
        String loadingTitle;
        String loadingMessage;
        Calendar clock;
        /**
         * Off-screen images of the maze size, 140 by 155. mazeBuffer keeps the maze with eaten
         * dots erased and is updated piece by piece. Each play frame it is copied into
         * frameBuffer, sprites are drawn over the copy and the copy goes to the screen, so sprites
         * are never painted into the persistent maze.
         */
        Image spriteSheet;
        Image mazeBuffer;
        Image frameBuffer;
        Graphics mazeGraphics;
        Graphics frameGraphics;

        private RecordStore recordStore=null;

        /**
         * Direction bit of the last key pressed or repeated, as returned by keyToDirection;
         * readDirection turns it into requestedDirection. advanceState clears it at each new life
         * or level.
         */
        int pressedKeys;
        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        /**
         * Set by key code 20 on the title screen. tick consumes it to start a game, and the pause,
         * resume and title commands cancel it.
         */
        boolean startRequested;
        Random random;
        /**
         * Current row of levelParams; reassigned at game start and at each new level.
         */
        int[] levelParms;
        boolean initialized = true;
        long startMillis = System.currentTimeMillis();
        long dayNumber = (startMillis + 32400000L) / 86400000L;

        /**
         * Overwrites record 1, the one run() adds on first launch, with all 11 bytes of saveData.
         * Store errors are ignored, so a failed save leaves the previous record in place.
         */
        private void saveRecord(){
            log("putRS()");
            try{
                recordStore = RecordStore.openRecordStore("Pacman",true);
                recordStore.setRecord(1,saveData,0,11);
                recordStore.closeRecordStore();
            }catch (RecordStoreException rse){
            }
        }


        /**
         * Sets up the buffers, reads the numeric properties and derives the screen layout, then
         * hands loading to a new thread so the canvas can paint progress meanwhile. state[3]=0
         * makes paint show the loading text until then.
         */
        public GameCanvas() {
            log("myCanvas constructor");

            // Create maze buffer
            mazeBuffer = Image.createImage(140, 155);
            mazeGraphics = mazeBuffer.getGraphics();

            // Create frame buffer
            frameBuffer = Image.createImage(140, 155);
            frameGraphics = frameBuffer.getGraphics();

            // Line spacing for the title screen text: font height plus one pixel.
            state[92]=font.getHeight()+1;

            log("getting DDSS");

            // Frame pacing also comes from properties: state[87] is the logic steps per frame,
            // state[86] the minimum milliseconds per frame and state[93] a debug value.
            scaleShift=Integer.parseInt(lookupProperty("NAMCO-DDSS"));
            scaleUnit=1<<scaleShift;

            state[87]=Integer.parseInt(lookupProperty("NAMCO-LOOP"));
            state[86]=Integer.parseInt(lookupProperty("NAMCO-WAIT"));
            state[93]=Integer.parseInt(lookupProperty("NAMCO-DBUG"));

            // Offsets that centre a 176x208 area and the 140-pixel-wide maze. On a 240x320 screen,
            // state[68] = (240-176)/2 = 32, state[69] = (320-208)/2 = 56, state[70] = (240-140)/2
            // = 50, and the maze top state[71] = 56+24 = 80. Smaller screens give negative
            // offsets.
            state[59]=getWidth();
            state[60]=getHeight();

            state[68]=(state[59]-176)/2;
            state[69]=(state[60]-208)/2;
            state[70]=(state[59]-140)/2;
            state[71]=state[69]+24;

            dirDeltaX=movementTable[7];
            dirDeltaY=movementTable[8];

            // state[6] counts ticks. state[64] stays 0 here, so tick does nothing until run()
            // finishes loading and sets it to 1.
            state[6]=0;
            state[10]=1;
            state[61]=0;
            state[64]=0;
            state[65]=0;

            frameStart=System.currentTimeMillis();
            random=new Random();
            state[3]=0;
            loadingTitle="";
            loadingMessage="";
            setCommandListener(this);

            // Loading continues in run()
            new Thread(this).start();
        }


        /**
         * Loading, then the game loop. Order matters: the record store is read before the sound
         * flag is used, help lines are wrapped before visibleLines is computed, and the tables are
         * copied out of levelData only after it has been read.
         */
        public void run() {

            log("run");
            int numRecs=0;
            try{
                recordStore = RecordStore.openRecordStore("Pacman",true);
                numRecs=recordStore.getNumRecords();
                recordStore.closeRecordStore();
            }catch (RecordStoreException rse){
            }

            clock= Calendar.getInstance();
            // First time playing
            if (numRecs == 0) {
                // Bytes 0 and 1 hold the two-digit year and zero-based month of first launch.
                saveData = new byte[11];
                saveData[0] = (byte)(clock.get(Calendar.YEAR) % 100);
                saveData[1] = (byte)clock.get(Calendar.MONTH);
                saveData[2] = 2;                    // sound on
                state[40]=2;
                saveData[3]='Y';
                for (int k = 4; k < 11; k++) {
                    saveData[k] = 0;
                }
                try{
                    recordStore = RecordStore.openRecordStore("Pacman",true);
                    // addRecord on an empty store creates record id 1, which saveRecord and the
                    // reload below rely on.
                    recordStore.addRecord(saveData,0,11);
                    recordStore.closeRecordStore();
                }catch (RecordStoreException rse){
                }
            }else{
                try{
                    recordStore=RecordStore.openRecordStore("Pacman",true);
                    // getRecord returns a new array of the stored length, which replaces saveData.
                    // If it fails, the zeroed array stays and the sound flag reads 0.
                    saveData=recordStore.getRecord(1);
                    recordStore.closeRecordStore();
                }catch (RecordStoreException rse){
                }
                state[40] = saveData[2];
                // The high score is stored big-endian in bytes 5 to 8 and its level in bytes 9 and
                // 10. Masking each byte with 0xff undoes sign extension: bytes 0, 0, 4, -46 give
                // 4<<8 | 210 = 1234.
                state[47] = (saveData[5] & 0xff) << 24 | (saveData[6] & 0xff) << 16 | (saveData[7] & 0xff) << 8
                        | saveData[8] & 0xff;
                state[95] = (saveData[9] & 0xff) << 8 | saveData[10] & 0xff;
            }

            // Shows the loading title before the slower steps; repaint only queues a paint, which
            // runs on the UI thread.
            loadingTitle="Cargando";
            repaint();

            wrapText();

            // Rows of help text that fit between 2-pixel margins. A 320-pixel screen with a
            // 13-pixel font gives (320-4)/13 = 24 lines, or fewer if the wrapped text is shorter.
            visibleLines=Math.min(helpLines.length,(state[60]-4)/font.getHeight());

            // Any failure loading the images or data is swallowed; levelData then keeps its zero
            // bytes.
            try {
                legalImage = Image.createImage("/legal.png");
                spriteSheet = Image.createImage("/p00.png");
                System.gc();

                // Show the loading bar, then read the level data
                state[42]=0;
                // Mode 5 makes paint draw the progress bar, with state[42] as the filled width in
                // pixels.
                state[3]=5;
                repaint();
                InputStream iStr = getClass().getResourceAsStream("/data.dat");
                new DataInputStream(iStr).readFully(levelData);
                iStr.close();
            } catch(Exception e) {}

            for(int i = 0; i < 8 ; i++) {
                try {
                    // Tune i is loaded from snd/p<i>.mid, and the bar grows in eighths up to 90
                    // pixels: after the first tune it is 90*1/8 = 11. A failed tune leaves its
                    // slot null and the bar unchanged.
                    InputStream iStr = getClass().getResourceAsStream("snd/p"+i+".mid");
                    players[i] = Manager.createPlayer(iStr,"audio/midi");
                    players[i].addPlayerListener(this);
                    state[42] = 90*(i+1)/8;
                    repaint();
                } catch(Exception e) {
                }
            }
            System.gc();

            // Copy movement table
            state[46]=0;
            for (int j=0; j<15; j++) {
                for (int k=0; k<4; k++) {
                    movementTable[j][k]=levelData[state[46]];
                    movementTransposed[k][j]=levelData[state[46]++];
                }
            }

            // Copy speed table
            for (int j=0; j<7; j++) {
                for (int k=0; k<8; k++) {
                    speedTable[j][k]=levelData[state[46]++];
                }
            }

            // Copy level table
            for (int j=0; j<8; j++) {
                // The level table is stored level-fastest: the first 21 bytes are parameter 0 for
                // levels 0 to 20, the next 21 are parameter 1, and so on.
                for (int k=0; k<21; k++) {
                    levelParams[k][j]=levelData[state[46]++];
                }
            }

            // Enters the title screen: mode 1, sequence step 0, a title redraw request and level 0
            // parameters. state[64]=1 finally lets tick run.
            state[1]=0;
            state[3]=1;
            state[27]=0;
            state[0]=1;
            state[72]=0;
            state[73]=0;
            state[75]=0;
            state[35]=0;
            levelParms=levelParams[0];
            state[97]=0;
            state[10]=0;
            state[64]=1;

            // Title screen commands: help and exit.
            addCommand(commands[4]);
            addCommand(commands[0]);


            // One tick and one synchronous paint per pass. serviceRepaints blocks until paint
            // returns, and paint waits out the frame time, so paint sets the game speed. While the
            // canvas is hidden nothing is drawn, so tick runs without that pacing.
            while (running) {
                // Pause the game when the canvas is hidden
                if(!isShown()) {
                    switch(state[3]) {
                        case 2:
                            state[3]=4;
                            break;
                        default:
                            break;
                    }
                }
                tick();
                if(isShown()) {
                    repaint();
                    serviceRepaints();
                }
            }
            // Reached once destroyApp has cleared running: music stops and the platform is told
            // the app is finished.
            stopMusic();
            notifyDestroyed();
        }


        // Steps the game sequence (start, new life, level end, game over, intermissions)
        public void advanceState() {
            // Returns at once while the freeze after eating a ghost (state[13]) is active. Waiting
            // steps store their next step in state[15] and a time in state[85], then move to 23
            // (time only), 21 (time plus no pending redraw) or 22 (a frame count in state[2]);
            // paint counts state[85] down. Step 24 is normal play and has no case here, so play
            // continues until the checks in tick or checkGhostCollisions change state[1].
            if (state[13]!=0) {
                return;
            }
            switch (state[1]) {
                // Step 0 starts a new game. It resets the score (state[11], in tens), sets lives
                // to 3 and the level to 0, clears the extra-life flag, shows the two start overlay
                // tiles, plays tune 0 and waits 1.8 s before step 1.
                case 0:
                    state[73]=1;
                    state[72]=1;

                    playMusic(0);

                    resetPlayer();
                    state[23]=0;
                    state[28]=3;
                    state[37]=0;
                    state[21]=0;
                    state[11]=0;
                    state[52]=0;
                    state[25]=0;
                    state[34]=0;
                    levelParms=levelParams[0];
                    state[76]=0;
                    state[38]=0;
                    state[15]=1;
                    state[85]=1800;
                    state[1]=23;
                    break;

                // Step 1 places the actors for a new life or level, and state[38] says why. 2
                // follows a death: dots and the release count are kept and ghosts are released
                // again by tick from state[12]=0. 0 is game start: one life is used and the maze
                // tick set up is kept. 1 follows a cleared level: the maze is reloaded, the level
                // raised and the parameter row capped at 20. Then it waits 2.5 s.
                case 1:
                    state[73]=0;
                    resetGhosts(1);
                    resetPlayer();
                    state[27]=1;
                    state[72]=1;

                    if (state[38]==2) {
                        state[12]=0;
                        state[0]=17;
                    }
                    else {
                        state[4]=0;
                        state[14]=0;
                        state[23]=0;
                        state[0]=16;

                        releaseGhosts();

                        // New life
                        if (state[38]==0) {
                            state[28]--;
                            state[0]=16;
                        }
                        // New level
                        else {
                            initMaze();
                            state[0]=17;
                            state[25]++;
                            state[34]=state[25];
                            if(state[34]>20) state[34]=20;
                            levelParms=levelParams[state[34]];
                        }
                    }

                    // The player starts requesting left (2), with input cleared.
                    requestedDirection=2;
                    pressedKeys=0;
                    state[5]=0;
                    state[13]=0;
                    state[85]=2500;
                    state[15]=2;
                    state[1]=23;
                    state[3]=2;
                    break;

                // Step 2 begins play. Ghost 0 starts outside home in scatter, ghost 1 takes exit
                // behaviour 7, and ghosts 2 and 3 bob inside (5) until released. The phase
                // counters and release timer restart, and the start tune's player is freed.
                case 2: {
                    playStart=System.currentTimeMillis();

                    state[72]=0;
                    state[27]=2;

                    ghostStates[0][8]=1;
                    ghostStates[0][14]=0;
                    ghostStates[1][8]=7;
                    ghostStates[2][8]=5;
                    ghostStates[3][8]=5;

                    state[1]=24;
                    state[31]=0;
                    state[32]=0;
                    state[62]=0;
                    state[29]=0;
                    players[0].deallocate();
                    break;
                }

                // Step 3 follows when all dots are eaten. Ghosts stop (behaviour 0) and the player
                // holds a fixed frame (state[27]=1) for 2 s before the flashing.
                case 3:
                    state[27]=1;
                    ghostStates[0][8]=0;
                    ghostStates[1][8]=0;
                    ghostStates[2][8]=0;
                    ghostStates[3][8]=0;
                    state[85]=2000;
                    state[15]=4;
                    state[1]=23;
                    break;

                // Steps 4 to 11 flash the maze eight times, 500 ms each. Even steps set state[0]=4
                // and odd steps 5, which paint turns into the two maze images. Step 4 first hides
                // the ghosts by resetting them with look 0.
                case 4:
                    state[21]=0;
                    resetGhosts(0);
                    // fall through
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    // Maze flashing at the end of a level
                    state[0]=4+(state[1] & 1);
                    state[85]=500;
                    state[15]=state[1]+1;
                    state[1]=21;
                    break;

                // Step 12: after clearing level 1, 4, 8, 12 or 16 (state[25] is not yet raised),
                // an intermission (step 27) comes first. Both paths set state[38]=1, so step 1
                // then loads the next level.
                case 12:
                    if (state[25]!=1 && state[25]!=4 && state[25]!=8 && state[25]!=12 && state[25]!=16) {
                        state[38]=1;
                        state[1]=1;
                        break;
                    }
                    state[38]=1;
                    state[1]=27;
                    break;

                // Step 13 is entered from checkGhostCollisions when the player is caught: a 1 s
                // pause, then the death animation.
                case 13:
                    state[85]=1000;
                    state[15]=14;
                    state[1]=23;
                    break;

                // Step 14 starts the death animation with player frame 9 (drawn as sprite 24 +
                // state[21]). It hides the ghosts with look 0, clears the fruit timer and plays
                // tune 4.
                case 14: {
                    state[21]=9;
                    ghostStates[0][7]=0;
                    ghostStates[1][7]=0;
                    ghostStates[2][7]=0;
                    ghostStates[3][7]=0;
                    state[24]=0;
                    state[85]=200;
                    state[15]=15;
                    state[1]=23;
                    playMusic(4);
                    break;
                }

                // Steps 15 to 18 advance the death frame by one every 200 ms, so the frame ends at
                // 13 when step 19 follows.
                case 15:
                case 16:
                case 17:
                case 18:
                    state[21]++;
                    state[85]=200;
                    state[15]=state[1]+1;
                    state[1]=23;
                    break;

                // Step 19 takes a life. When the count drops below 0 it goes to game over through
                // step 21, which also waits for pending redraws; otherwise step 1 restarts play
                // with state[38]=2.
                case 19:
                    state[27]=0;
                    state[28]--;
                    if (state[28]<0) {
                        state[27]=0;
                        resetGhosts(0);
                        state[15]=20;
                        state[1]=21;
                        break;
                    }
                    state[38]=2;
                    state[1]=1;
                    break;

                case 20: {
                    // Game over
                    state[27]=0;
                    state[0]=9;
                    state[75]=1;
                    // A new best score is kept with its level and written big-endian into saveData
                    // bytes 5 to 10, the reverse of the read in run(), before saving. state[75]
                    // shows the game-over tile, and after 2 s step 26 returns to the title.
                    int score=state[11];
                    if (state[47]<score) {
                        state[47]=score;
                        state[95]=state[25];

                        saveData[5]=(byte)(state[47] >> 24);
                        saveData[6]=(byte)(state[47] >> 16);
                        saveData[7]=(byte)(state[47] >>  8);
                        saveData[8]=(byte)(state[47]      );
                        saveData[9]=(byte)(state[95] >>  8);
                        saveData[10]=(byte)(state[95]      );
                        saveRecord();
                    }
                    state[85]=2000;
                    state[15]=26;
                    state[1]=23;
                    break;
                }

                // Step 21 waits until the timer has run out and paint has cleared state[0], so a
                // requested redraw is finished before moving on.
                case 21:
                    if (state[85]==0 && state[0]==0) {
                        state[1]=state[15];
                    }
                    break;

                // Step 22 counts state[2] down once per tick rather than by time.
                case 22:
                    state[2]--;
                    if (state[2]==0) {
                        state[1]=state[15];
                    }
                    break;

                case 23:
                    // Wait for the timer, then go to the next step
                    if (state[85]==0) {
                        state[1]=state[15];
                    }
                    break;

                // Step 26 returns to the title screen with its help and exit commands; the best
                // score stays in state[47].
                case 26:
                    state[1]=0;
                    state[3]=1;
                    state[27]=0;
                    state[0]=1;
                    state[35]=0;
                    state[75]=0;
                    clearCommands();
                    addCommand(commands[4]);
                    addCommand(commands[0]);
                    break;

                case 27:
                    // Start an intermission
                    state[86]=Integer.parseInt(lookupProperty("NAMCO-CBWT"));
                    // The intermission number is capped at 3, so later ones replay the third.
                    // intermissionLengths is indexed by it minus one.
                    if (state[76]<3) {
                        // For example, the first intermission raises state[76] to 1, and the
                        // second and third raise it to 2 and 3.
                        state[76]++;
                    }
                    playMusic(7);
                    // The first intermission waits intermissionLengths[0] = 10500 ms.
                    // Intermissions use a different frame wait read from the properties, which
                    // step 29 restores. state[77]=0 restarts the animation phases paint steps
                    // through, and mode 6 makes paint draw them.
                    state[85]=intermissionLengths[state[76]-1];
                    state[1]++;
                    state[77]=0;
                    state[3]=6;
                    state[0]=1;
                    break;

                // Step 28 waits for paint to clear the first-frame redraw flag. Step 29 then waits
                // out the intermission time and returns to step 1, stopping and freeing tune 7.
                case 28:
                    if (state[0]==0) {
                        state[1]++;
                    }
                    break;

                case 29:
                    if (state[85]==0) {
                        state[1]=1;
                        stopMusic();
                        players[7].deallocate();
                        state[86]=Integer.parseInt(lookupProperty("NAMCO-WAIT"));
                    }
                    break;

                default:
                    break;
            }

        }

        /**
         * Decodes 930 maze cells from levelData starting at state[46], which stays 284 after
         * loading, so every level starts from the same maze with all dots back. For example, k=6
         * reads the high nibble of byte 287 and k=7 the low nibble of the same byte.
         */
        public void initMaze(){
            log("mapinit()");
            int mazeChar;
            for (int k=0; k<930; k++) {
                // Two cells per byte, high nibble first
                mazeChar=levelData[state[46]+(k>>1)];
                if ((k&1)==0) mazeChar>>=4;
                mazeChar&=15;
                // Nibbles 5, 6 and 7 widen to 0x10, 0x20 and 0x21. The high bits become the tunnel
                // and no-up flags and the low nibble keeps the content, so 7 becomes a dot on a
                // no-up cell.
                if (mazeChar==5) mazeChar=16;
                if (mazeChar==6) mazeChar=32;
                if (mazeChar==7) mazeChar=33;

                maze[k]=mazeChar;
            }
        }

        /**
         * Sets how many ghosts may leave home at once: state[25]+1 capped at 3. Level 0 releases
         * ghost 1 only, and level 2 onward releases ghosts 1 to 3. Ghost 0 is not marked here
         * because step 2 starts it outside. state[12] then counts released ghosts for the timed
         * releases in tick.
         */
        public void releaseGhosts(){
            state[12]=state[25]+1;
            if (state[12]>3) state[12]=3;
            for (int i=1; i<=state[12]; i++) {
                ghostStates[i][11]=1;
            }
        }

        /**
         * Puts every ghost back at its home cell, read from its movementTransposed column. mode
         * becomes the look: 0 hidden or 1 normal. All flags and timers clear, and the ghost is
         * marked at home.
         */
        public void resetGhosts(int mode){
            for (int j=0; j<4; j++) {
                int[] s=ghostStates[j];
                int[] a=movementTransposed[j];
                // y is a cell centre (cell*8+4), while x is cell*8+8, half a cell right of the
                // centre, on a cell boundary.
                s[0]=a[11]*8+4+4;
                s[1]=a[12]*8+4;
                s[2]=s[0];
                s[3]=s[2];
                s[4]=s[1];
                s[5]=a[13];
                // Normal sprites come four per ghost starting at 38, one per direction.
                s[6]=38+j*4;
                s[7]=mode;
                s[8]=0;
                s[11]=0;
                s[10]=0;
                s[9]=0;
                s[12]=0;
                s[13]=0;
                s[14]=1;
            }
        }

        /**
         * Advances each ghost by at most one movement step per call. During the freeze after
         * eating a ghost, only eyes move. Speed is an accumulator: the chosen speed is added to
         * s[13] and a step happens each time it reaches 32, so a speed of 24 moves on three calls
         * out of four, while eyes add 32 and move every call. Mode changes, home routines and the
         * choice of direction all happen on a step, before the position moves.
         */
        public void moveGhosts(){
            int[] s,a;
            for (int i=0; i<4; i++) {
                s=ghostStates[i];
                a=movementTransposed[i];
                if (state[13]==0 || s[7]==3) {
                    // A ghost that was just eaten turns into eyes
                    if (s[8]==11) {
                        // Behaviour 11 is set by checkGhostCollisions when the ghost is eaten; it
                        // becomes eyes (look 3) heading home (behaviour 4).
                        s[8]=4;
                        s[7]=3;
                    }
                    else {
                        // The cell under the ghost, read before moving, supplies the tunnel bit
                        // for speed and the no-up bit for steering.
                        int cell=cellAtPixel(s[0],s[1]);
                        if (s[7]==3) s[13]+=32;
                        else {
                            int speedIndex;
                            if ((cell & 0x10) != 0) {
                                // Slower in the tunnel
                                speedIndex=6;
                            }
                            else if (i==0 && state[14]!=0 && s[7]!=2) {
                                speedIndex=state[14]+1;
                            }
                            else speedIndex=3+s[7];
                            s[13]+=speedTable[levelParms[6]][speedIndex];
                        }
                        if (s[13]>=32) {
                            s[13]-=32;
                            // A pending turn-blue, set on every ghost when an energizer is eaten,
                            // clears any pending reverse. Unless the ghost is eyes, it starts the
                            // blue timer at levelParms[4] seconds. Scatter or chase ghosts become
                            // frightened (3), and those outside home turn round. When
                            // levelParms[4] is 0 the ghost only reverses and keeps its look.
                            // Ghosts at home turn blue but keep their home routine.
                            if (s[9]==1) {
                                s[9]=0;
                                s[10]=0;
                                if (s[7]!=3) {
                                    s[12]=levelParms[4]*1000;
                                    if (s[8]>=1 && s[8]<=3) {
                                        if (s[12]!=0) s[8]=3;
                                        if (s[14]==0 && s[7]!=3) {
                                            s[5]^=2;
                                        }
                                    }
                                    if (s[12]!=0) {
                                        s[7]=2;
                                    }
                                }
                            }
                            else if (s[10]==1) {
                                // A reverse pending from a phase change flips direction only for
                                // scatter or chase ghosts outside home; d^2 gives the opposite
                                // direction.
                                s[10]=0;
                                if ((s[8]==1 || s[8]==2) && s[14]==0 && s[7]!=3) {
                                    s[5]^=2;
                                }
                            }
                            // Ghost at home?
                            if (s[14]==1) {
                                // Home routines by behaviour. 5 bobs between y 110 and 122; once
                                // released and at y 116 it moves sideways (6), ghost 2 right and
                                // ghost 3 left. 6 continues until x 110. 7 climbs to y 92 and
                                // leaves. 8 is returning eyes sinking to y 116. 9 and 10 send
                                // ghosts 2 and 3 back sideways to their spots.
                                switch (s[8]) {
                                    case 5:
                                        if (s[11]==1 && 116==s[1]) {
                                            s[11]=2;
                                            s[8]=6;
                                            if (i==2) {
                                                s[5]=0;
                                            }
                                            if (i==3) {
                                                s[5]=2;
                                            }
                                            break;
                                        }
                                        if (s[1]<110) {
                                            s[5]=1;
                                            break;
                                        }
                                        if (s[1]>122) {
                                            s[5]=3;
                                        }
                                        break;
                                    case 6:
                                        if (110==s[0]) {
                                            s[8]=7;
                                            s[5]=3;
                                        }
                                        break;
                                    case 7:
                                        // s[11] is 1 when released and becomes 3 while climbing.
                                        // At y 92 the ghost is clamped, leaves home, takes its
                                        // scatter or chase mode, shifts 2 pixels left and faces
                                        // left. An unreleased ghost in behaviour 7 bobs like
                                        // behaviour 5.
                                        if (s[11]!=0) {
                                            // Leaving home
                                            if (s[11]<3) s[5]=3;
                                            s[11]=3;
                                            if (s[1]<=92) {
                                                s[1]=92;
                                                s[11]=0;
                                                s[14]=0;
                                                setGhostMode(i,false);
                                                // The shift from x 110 to 108 lands on a cell centre
                                                // (108&7 == 4), so the ghost can pick directions at
                                                // once.
                                                s[0]-=2;
                                                s[5]=2;
                                            }
                                            break;
                                        }
                                        // Bounce up and down
                                        if (s[1]<110) {
                                            s[5]=1;
                                            break;
                                        }
                                        if (s[1]>122) {
                                            s[5]=3;
                                        }
                                        break;
                                    case 8:
                                        // Eyes of ghosts 0 and 1 go straight back up through the
                                        // door with normal look. Ghosts 2 and 3 first move aside
                                        // to their own spots.
                                        if (s[1]==116) {
                                            switch (i) {
                                                case 0:
                                                case 1:
                                                    s[8]=7;
                                                    s[7]=1;
                                                    s[11]=1;
                                                    break;
                                                case 2:
                                                    s[5]=2;
                                                    s[8]=9;
                                                    break;
                                                case 3:
                                                    s[5]=0;
                                                    s[8]=10;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                        break;
                                    case 9:
                                        if (s[0]==94) {
                                            s[8]=5;
                                            s[7]=1;
                                            s[5]=0;
                                            s[11]=1;
                                        }
                                        break;
                                    case 10:
                                        if (s[0]==126) {
                                            s[8]=5;
                                            s[7]=1;
                                            s[5]=2;
                                            s[11]=1;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Pick a new direction at the centre of a cell
                            else if (((s[0]&7)==4) && ((s[1]&7)==4)) {
                                // Outside home, direction changes only at cell centres, where both
                                // coordinates &7 equal 4. Behaviour 1 heads for the ghost's
                                // corner, 2 chases, 3 moves at random and 4 steers the eyes toward
                                // (104,56).
                                switch (s[8]) {
                                    case 1:
                                        // Head for the ghost's own corner
                                        s[5]=chooseTargetDir(s[0],s[1],a[9]*8,a[10]*8,s[5],cell);
                                        break;
                                    case 2:
                                        // Chase pacman
                                        switch (i) {
                                            case 0:
                                                s[5]=chooseTargetDir(s[0],s[1],state[16],state[17],s[5],cell);
                                                break;
                                            // Ghost 1 targets three cells ahead of the player: the
                                            // player position plus 24 pixels times the x and y
                                            // deltas of the player's direction.
                                            case 1:
                                                s[5]=chooseTargetDir(s[0],s[1],
                                                        state[16]+dirDeltaX[state[20]]*3*8,
                                                        state[17]+dirDeltaY[state[20]]*3*8,s[5],cell);
                                                break;
                                            // Ghost 2 targets the player's position reflected
                                            // through ghost 0: with the player at (112,188) and
                                            // ghost 0 at (100,180), the target is (124,196).
                                            case 2:
                                                s[5]=chooseTargetDir(s[0],s[1],
                                                        state[16]*2-ghostStates[0][0],
                                                        state[17]*2-ghostStates[0][1],s[5],cell);
                                                break;
                                            case 3:
                                                // Wander when close to pacman
                                                if (s[0]-state[16]>-64 && s[0]-state[16]<64
                                                        && s[1]-state[17]>-64 && s[1]-state[17]<64) {
                                                    // Close means within 64 pixels, eight cells, on both
                                                    // axes; random choices still honour the cell's no-up
                                                    // bit. Further away, ghost 3 chases like ghost 0.
                                                    s[5]=chooseRandomDir(s[0],s[1],s[5],cell & 0x20);
                                                    break;
                                                }
                                                s[5]=chooseTargetDir(s[0],s[1],state[16],state[17],s[5],cell);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 3:
                                        s[5]=chooseRandomDir(s[0],s[1],s[5],0);
                                        break;
                                    case 4:
                                        // Eyes reached the door: go back inside
                                        if (s[0]==108 && s[1]==92) {
                                            // At the door the eyes enter home. They take behaviour
                                            // 8, head down, are marked at home and shift 2 pixels
                                            // right to x 110, where the home routines expect them.
                                            s[8]=8;
                                            s[5]=1;
                                            s[14]=1;
                                            s[0]+=2;
                                            break;
                                        }
                                        s[5]=chooseTargetDir(s[0],s[1],104,56,s[5],cell);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Picks the sprite for the look. Normal sprites show the direction.
                            // Blue sprites alternate between 58 and 59 every 512 ms once under 3 s
                            // remain during play. Eyes show the direction from 54. When the blue
                            // timer reaches 0 the ghost turns normal, and a frightened one takes
                            // back its scatter or chase mode.
                            switch (s[7]) {
                                case 1:
                                    s[6]=38+i*4+s[5];
                                    break;
                                case 2:
                                    // Blue ghosts flash when time runs out
                                    if (s[12]<3000 && (((int)System.currentTimeMillis() & 0x200)==0) && state[1]==24) s[6]=59;
                                    else s[6]=58;

                                    if (s[12]==0) {
                                        s[7]=1;
                                        if (s[8]==3) setGhostMode(i,false);
                                    }
                                    break;
                                case 3:
                                    s[6]=54+s[5];
                                    break;
                                default:
                                    break;
                            }
                            // Behaviour 0 stands still; every other behaviour moves one step, with
                            // the delta shifted by scaleShift.
                            if (s[8]!=0) {
                                s[0]+=movementTable[7][s[5]]<<scaleShift;
                                s[1]+=movementTable[8][s[5]]<<scaleShift;
                            }
                            // Wrap through the tunnel
                            if (s[0]-8>=240) {
                                s[0]-=240;
                            }
                            if (s[0]-8<0) {
                                s[0]+=240;
                            }
                            // s[2] is the x used for drawing. Near the right edge it is moved 240
                            // pixels left so the sprite appears at the left side: x 236 gives
                            // 236-8 = 228 > 224, so s[2] = -4.
                            if (s[0]-8>224) {
                                s[2]=s[0]-240;
                            }
                            else {
                                s[2]=s[0];
                            }
                        }
                    }
                }
            }
        }

        /**
         * Puts the player at the start point facing left, with fruit, speed, caught and
         * release-timer state cleared, and runs a garbage collection. state[22] and
         * state[18]/state[19] are the drawing copies of the position that paint reads.
         */
        public void resetPlayer(){
            System.gc();
            state[24]=0;
            state[88]=0;
            state[33]=0;
            // In cells this is column 14 and row 23. y is a cell centre (188&7 == 4), while x sits
            // on a cell boundary (112&7 == 0).
            state[16]=112;
            state[17]=188;
            state[22]=state[16];
            state[18]=state[22];
            state[19]=state[17];
            state[20]=2;
            state[21]=0;
            state[43]=0;
            state[29]=0;
            state[36]=0;
            state[63]=0;
        }

        /**
         * Advances the player by at most one step, using the same 32-unit accumulator as the
         * ghosts with speed row levelParms[6] and column state[33] (1 while any ghost is blue).
         * During the freeze after eating a ghost it only resets the frame. It moves only when
         * state[27] is 2, set at play start, then handles eating and fruit and records whether the
         * way ahead is blocked.
         */
        public void movePlayer(){

            // Waiting for next movement frame?
            state[35]+=speedTable[levelParms[6]][state[33]];
            if (state[35]<32) return;
            state[35]-=32;

            if(state[13]!=0) {
                state[21]=0;
                return;
            }
            if (state[27]==2) {
                readDirection();
                // A requested turn is taken as soon as the neighbouring cell that way is passable,
                // even before the player reaches the centre. The other axis is then eased toward
                // the centre by one scaleUnit per step, which lets turns start early.
                if(requestedDirection>=0 && (cellAt(state[16],state[17],requestedDirection)&15)<3) {
                    state[20]=requestedDirection;
                }
                int ahead=cellAt(state[16],state[17],state[20])&15;

                // Odd directions are vertical. The player keeps moving while the cell ahead is
                // open, or until it reaches the centre of its cell, so it stops centred in front
                // of a wall.
                if((state[20] & 1) != 0) {
                    if(ahead<3 || (state[17]&7)!=4) {
                        state[17]+=movementTable[8][state[20]]<<scaleShift;
                    }
                    // Centre on the crossing axis
                    if((state[16]&7)!=4) {
                        if ((state[16]&7)<4) {
                            state[16]+=scaleUnit;
                        }
                        else {
                            state[16]-=scaleUnit;
                        }
                    }
                }
                else {
                    if(ahead<3 || (state[16]&7)!=4) {
                        state[16]+=movementTable[7][state[20]]<<scaleShift;
                    }
                    if((state[17]&7)!=4) {
                        if ((state[17]&7)<4) {
                            state[17]+=scaleUnit;
                        }
                        else {
                            state[17]-=scaleUnit;
                        }
                    }
                }

                // Wrap pacman through the tunnel
                if (state[16]-8>=240) {
                    state[16]-=240;
                }
                if (state[16]-8<0) {
                    state[16]+=240;
                }
                if (state[16]-8>224) {
                    state[22]=state[16]-240;
                }
                else{
                    state[22]=state[16];
                }
                // The cell is read after moving. Clearing its low nibble keeps the tunnel and
                // no-up flags, and the eaten dot is painted over in mazeBuffer at 5 pixels per
                // cell: column 14, row 23 is drawn at (70,115).
                int cell=cellAtPixel(state[16],state[17]);
                int item=cell&15;
                // 1: dot, 2: energizer
                if (item==1 || item==2) {
                    // state[4] counts dots eaten this level, and 244 ends it. state[5] counts dots
                    // since the last life or level for releases. Resetting state[29] restarts the
                    // release timer, and state[52] requests a score redraw.
                    state[4]++;
                    state[5]++;
                    state[29]=0;
                    state[52]=1;
                    int column=state[16]>>3;
                    int row=state[17]>>3;
                    if (column>=30) column=0;
                    if (column<0) column=29;
                    maze[row*30+column]=cell&0xf0;
                    drawTile(mazeGraphics,0,column*5,row*5);

                    if (item==1) {
                        // The score is kept in tens: a dot adds 1 (shown as 10) and an energizer 5
                        // (shown as 50). An energizer also clears the caught counter, restarts the
                        // ghost-eating chain in state[30] and flags every ghost to turn blue on
                        // its next step.
                        state[11]++;
                        state[36]=2;
                    }
                    else if (item==2) {
                        state[11]+=5;
                        state[43]=0;
                        state[30]=0;
                        state[33]=1;
                        state[36]=7;
                        ghostStates[0][9]=1;
                        ghostStates[1][9]=1;
                        ghostStates[2][9]=1;
                        ghostStates[3][9]=1;
                    }
                }

                // The fruit appears after 70 and 170 dots
                if (state[23]==0 && 70==state[4] || state[23]==1 && 170==state[4]) {
                    // && binds tighter than ||, so the test is (first fruit and 70 dots) or
                    // (second fruit and 170 dots). The fruit stays 10 s unless eaten.
                    state[24]=10000;
                    state[88]=2;
                    state[23]++;
                }

                // Fruit eaten
                if (state[88]==2 && state[16]==108 && state[17]==140) {
                    state[24]=3000;
                    state[88]=1;
                    state[11]+=levelParms[5]*10;
                    state[52]=1;
                    playMusic(5);
                }

                // Saved for paint, which holds the mouth animation while the way ahead is blocked
                // (3 or more).
                state[63]=ahead;
            }
        }

        /**
         * Tests each ghost outside home for contact: either the ghost is 0 to 3 pixels right of
         * and below the player, or both are in the same 8-pixel cell. A blue ghost, or a normal
         * one with a turn-blue pending, is eaten; a normal ghost starts the caught counter. Eating
         * starts a 1 s freeze (state[13]) and ends the checks for this call.
         */
        public void checkGhostCollisions(){
            int xLocDif;
            int yLocDif;
            boolean isKill;

            if (state[13]!=0) return;
            for (int i=0; i<4; i++) {
                int[] s=ghostStates[i];
                xLocDif=s[0]-state[16];
                yLocDif=s[1]-state[17];
                isKill=false;
                if (xLocDif>=0 && xLocDif<4 && yLocDif>=0 && yLocDif<4) {
                    isKill=true;
                }
                if ((s[0]>>3)==(state[16]>>3) && (s[1]>>3)==(state[17]>>3)) {
                    isKill=true;
                }
                if (isKill==true && s[14]==0) {
                    // Eyes (look 3) and hidden ghosts (look 0) take the first branch but fail its
                    // inner test, so they neither kill nor get eaten.
                    if (s[7]!=2 && (s[7]!=1 || s[9]!=1)) {
                        // Caught by a normal ghost
                        if (s[7]==1 && state[43]==0) {
                            state[43]=1;
                        }
                    }
                    else {
                        // Pacman eats the ghost
                        state[85]=1000;
                        state[13]=1;
                        // Eaten ghosts are worth 20, 40, 80 and 160 in tens along a chain, shown
                        // as 200 to 1600. state[30] counts the chain, and paint shows sprite 75 +
                        // state[30].
                        state[11]+=(20<<state[30]);
                        state[52]=1;
                        state[30]++;
                        s[8]=11;
                        s[12]=0;
                        s[7]=0;
                        playMusic(3);
                    }
                }
                if (state[13]!=0) break;
            }

            // The counter reaches 2 in the same call that set it, so contact during play (step 24)
            // moves at once to step 13, with the player posed as caught (state[27]=3) and the
            // ghosts stopped.
            if (state[43]>0) {
                state[43]++;
            }

            if (state[43]>1 && state[1]==24) {
                state[1]=13;
                state[27]=3;
                ghostStates[0][8]=0;
                ghostStates[1][8]=0;
                ghostStates[2][8]=0;
                ghostStates[3][8]=0;
            }
        }

        /**
         * Returns the cell next to pixel (x,y) in the given direction. Columns wrap at the
         * 30-column edges for the tunnel, but rows do not, so callers must keep y inside the maze.
         */
        public int cellAt(int x,int y,int direction){
            int column=(x>>3)+dirDeltaX[direction];
            if (column>=30) column=0;
            if (column<0) column=29;
            return maze[((y>>3)+dirDeltaY[direction])*30+column];
        }

        /**
         * The same lookup for the cell containing the pixel: x 112, y 188 gives index 23*30+14 =
         * 704.
         */
        public int cellAtPixel(int x,int y){
            int column=x>>3;
            if (column>=30) column=0;
            if (column<0) column=29;
            return maze[(y>>3)*30+column];
        }

        // Movement routines
        public int chooseRandomDir(int currentX,int currentY,int currentDirection,int noUp){
            // Starts from a random direction 0 to 3 and steps through the others in order until
            // one is not the reverse of the current one, leads to a passable cell and is not up on
            // a no-up cell.
            int k;
            for (k = Math.abs(random.nextInt())&3; k==(currentDirection^2) || (cellAt(currentX,currentY,k)&15)>=3 || noUp!=0 && k==3; k=(k+1)&3) {}
            return k;
        }

        /**
         * Picks the open, non-reversing direction whose next cell is nearest the target by squared
         * cell distance. Only bit 0x20 of noUp is used, so callers can pass the whole cell.
         */
        public int chooseTargetDir(int currentX,int currentY,int targetX,int targetY,int currentDirection,int noUp){
            int distance=100000,tryDistance,result=0;

            noUp&=0x20;
            for (int k=0; k<4; k++) {
                if ((currentDirection^2)!=k && (cellAt(currentX,currentY,k)&15)<3 && (noUp==0 || k!=3)) {
                    int dx=((currentX>>3)+dirDeltaX[k])-(targetX>>3);
                    int dy=((currentY>>3)+dirDeltaY[k])-(targetY>>3);
                    tryDistance=dx*dx+dy*dy;
                    // The >= test lets later directions win ties, so at equal distance up (3)
                    // beats left, down and right. A neighbour 3 cells across and 4 down from the
                    // target scores 9+16 = 25. If no direction qualifies, the result stays 0.
                    if(distance>=tryDistance) {
                        distance=tryDistance;
                        result=k;
                    }
                }

            }
            return result;
        }

        /**
         * Gives ghost i its scatter (1) or chase (2) behaviour. Ghost 0 chases whenever boosted
         * (state[14] nonzero); the others follow the phase index state[31], chasing in odd phases
         * and scattering in even ones. With doReverse, a ghost with normal look is flagged to turn
         * round on its next step.
         */
        public void setGhostMode(int i, boolean doReverse){
            int[] s=ghostStates[i];
            if(state[14]!=0 && i==0) {
                s[8]=2;
            }
            else if((state[31]&1)==1) {
                s[8]=2;
            }
            else {
                s[8]=1;
            }

            if (doReverse && s[7]==1) s[10]=1;
        }

        /**
         * Stops all tunes first, so only one plays. Tune 6, the extra-life sound, may cut in while
         * another tune is playing. Any exception, such as a null player slot, is ignored.
         */
        public void playMusic(int thisOne) {
            try {
                // Only when sound is on, and the previous tune has ended unless it's tune 6
                if(state[40]==2 && (musicReady || thisOne == 6)) {
                    stopMusic();
                    players[thisOne].start();
                    musicReady = false;
                }
            } catch(Exception e) {}
        }

        /**
         * Stops and frees every player in order; the first exception ends the loop and leaves the
         * later players as they were.
         */
        public void stopMusic() {
            try {
                for(int i=0;i<8;i++) {
                    players[i].stop();
                    players[i].deallocate();
                }
                return;
            } catch(Exception e) {}
        }

        /**
         * One logic frame, run only after loading (state[64]==1). On the title screen or in mode 3
         * it waits for startRequested to set up a new game. In play it steps the sequence and runs
         * movement and collisions several times, then handles the end of the freeze, level
         * completion, ghost releases, scatter/chase phases, blue speed and ghost 0's boost. In
         * mode 6 it only steps the sequence.
         */
        public void tick(){
            if(state[64]==1) {
                state[6]++;
                state[8]=state[7];
                state[9]=(state[7]^state[8])&state[7];
                switch (state[3]) {
                    case 1:
                    case 3:
                        // Starting a game loads a fresh maze and sends the sequence to step 0;
                        // state[0]=2 makes paint draw the whole play screen.
                        if (startRequested) {
                            resetPlayer();
                            resetGhosts(0);
                            initMaze();
                            state[1]=0;
                            state[3]=2;
                            state[0]=2;
                            startRequested=false;
                        }
                        break;

                    case 2: {
                        advanceState();

                        // With state[87] at 3 the loop alternates 3 and 2 passes, 2.5 steps per
                        // frame on average. Each pass moves the player, then the ghosts, then
                        // checks contact, so both positions are current.
                        frameParity=(frameParity+1)%2;
                        for (int p=0; p<(state[87]-frameParity); p++) {
                            movePlayer();
                            moveGhosts();
                            checkGhostCollisions();
                        }
                        // Outside a freeze, a fruit or its points disappear when the timer runs
                        // out; during a freeze, the freeze ends once its 1 s timer has expired.
                        if(state[13]==0) {
                            if (state[88]!=0 && state[24]==0) {
                                state[88]=0;
                            }
                        }
                        else if(state[85]==0) {
                            state[13]=0;
                        }
                        // All dots eaten
                        if ((state[1]==13 || state[1]==24) && state[4]==244) {
                            // If the last dot and a fatal contact happen in the same tick (step
                            // 13), the level still ends.
                            state[43]=0;
                            state[1]=3;
                        }
                        // Let the next ghost out of home
                        if (state[12]<3) {
                            // A ghost is released when enough dots have been eaten since the life
                            // or level began, or after 4 s without eating (3 s from level 2). Dot
                            // thresholds come from row 14 after a death, otherwise from row
                            // levelParms[7], indexed by how many ghosts are already out.
                            // ghostStates[1+state[12]++] picks the next ghost, 1 to 3, and counts
                            // it.
                            int releaseTime=3000;
                            if (state[25]<2) {
                                releaseTime=4000;
                            }
                            if(state[38]==2) {
                                if (state[5]>=movementTable[14][state[12]] || state[29]>=releaseTime) {
                                    ghostStates[1+state[12]++][11]=1;
                                    state[29]=0;
                                }
                            }
                            else if (state[5]>=movementTable[levelParms[7]][state[12]] || state[29]>=releaseTime) {
                                ghostStates[1+state[12]++][11]=1;
                                state[29]=0;
                            }
                        }
                        // Switch between scatter and chase
                        if (state[31]<7 && state[32]>=speedTable[levelParms[3]+4][state[31]]*1000) {
                            // Phase i ends after speedTable[levelParms[3]+4][i] seconds of play
                            // (state[32], which stops during freezes). After the seventh phase
                            // state[31] stays 7, which is odd, so chase remains. Every scatter or
                            // chase ghost switches mode and reverses.
                            state[31]++;
                            for (int j=0; j<4; j++) {
                                if (ghostStates[j][8]==1 || ghostStates[j][8]==2) {
                                    setGhostMode(j,true);
                                }
                            }
                        }
                        // state[33] selects the player's speed column, so the player runs at the
                        // blue-time speed while any ghost is blue.
                        int anyBlue=0;
                        for (int j=0; j<4; j++) {
                            if (ghostStates[j][7]==2) anyBlue=1;
                        }
                        state[33]=anyBlue;

                        // Ghost 0's boost applies only while no ghost is at home. It rises to 1 or
                        // 2 as the dots left fall to levelParms[1] or levelParms[2]: with
                        // levelParms[1] at 20, boost 1 starts at 224 dots eaten.
                        int atHome=0;
                        for (int j=0; j<4; j++) {
                            atHome+=ghostStates[j][14];
                        }
                        state[14]=0;
                        if (atHome==0) {
                            for (int j=1; j<3; j++) {
                                if (state[4]>=244-levelParms[j]) {
                                    state[14]=j;
                                }
                            }
                        }
                        break;
                    }

                    case 6:
                        advanceState();
                        break;

                    default:
                        break;
                }
            }
        }


        /**
         * Draws the current mode, then does the frame housekeeping: the score, the sound icon, a
         * busy wait to pace the frame, a countdown of all millisecond timers by the real elapsed
         * time, and periodic garbage collection. The loop in run() waits for it through
         * serviceRepaints, so it is also the game's clock. Redraw requests in state[0] are
         * consumed here.
         */
        public synchronized void paint (Graphics g){
            g.setClip(0,0,state[59],state[60]);

            switch(state[3]) {
                case 0: // Loading text
                    g.setFont(font);
                    g.setColor(0);
                    g.fillRect(0,0,state[59],state[60]);
                    g.setColor(0xFFFFFF);
                    g.drawString(loadingTitle,(state[59]-font.stringWidth(loadingTitle))/2,14,Graphics.TOP | Graphics.LEFT);
                    g.drawString(loadingMessage,(state[59]-font.stringWidth(loadingMessage))/2,26,Graphics.TOP | Graphics.LEFT);
                    // Clearing state[0] keeps the loading screen from leaving a redraw pending.
                    state[0]=0;
                    break;

                case 1: { // Title screen
                    g.setColor(0);
                    g.fillRect(0,0,state[59],state[60]);
                    int indent=2;
                    int offset=indent;
                    // Top banner tile 20 is centred. drawTile narrows the clip, so the clip is
                    // reset before the text.
                    drawTile(g,20,(state[59]-uiRects[20][2])/2,offset);
                    g.setClip(0,0,state[59],state[60]);
                    offset+=uiRects[20][3]+indent;
                    g.setFont(font);
                    g.setColor(0x00FFFF);
                    g.drawString("[*] SOUND (ON/OFF)",(state[59]-font.stringWidth("[*] SOUND (ON/OFF)"))/2,offset,Graphics.TOP | Graphics.LEFT);
                    offset+=state[92];
                    g.setColor(0xFFFF00);
                    // The best score is kept in tens, so 1234 shows as 12340.
                    g.drawString("HIGH SCORE "+(state[47]*10),(state[59]-font.stringWidth("HIGH SCORE "+(state[47]*10)))/2,offset,Graphics.TOP | Graphics.LEFT);
                    offset+=state[92];
                    // Centres the blinking prompt in the space left between the score line and the
                    // legal image.
                    offset+=(state[60]-indent-legalImage.getHeight()-offset-state[92])/2;
                    if(System.currentTimeMillis()>=blinkTime) {
                        blinkTime=System.currentTimeMillis() + 750L;
                        blinking=!blinking;
                    }
                    if(blinking) {
                        g.setColor(0xFF0000);
                        g.drawString("Pulsa la tecla men\u00fa",(state[59]-font.stringWidth("Pulsa la tecla men\u00fa"))/2,offset,Graphics.TOP | Graphics.LEFT);
                    }
                    offset=state[60]-indent-legalImage.getHeight();
                    g.drawImage(legalImage,(state[59]-legalImage.getWidth())/2,state[60]-indent-legalImage.getHeight(),Graphics.TOP | Graphics.LEFT);
                    // Requests the sound icon, which is drawn below.
                    state[0]=6;
                    break;
                }

                case 2: // Playing
                case 4: // Paused
                    mazeGraphics.setClip(0,0,140,155);
                    // Redraw requests: 2 repaints everything. Bit 16 does the same, but redraws
                    // the dots only when the low bits are nonzero (17 after a new level, 16 after
                    // a new life). 10 repaints everything in another order, and 4 and 5 swap the
                    // two maze images while flashing. Each ends with 6 so the sound icon follows.
                    if(state[0]==2) {
                        g.setColor(0);
                        g.fillRect(0,0,state[59],state[60]);
                        drawHud(g);
                        drawMaze(mazeGraphics,2);
                        drawFruitRow(g);
                        drawLives(g);
                        state[52]=1;
                        state[96]=1;
                        state[0]=6;
                    }
                    if((state[0]&16)!=0) {
                        drawHud(g);
                        if((state[0]&15)!=0) {
                            drawMaze(mazeGraphics,2);
                        }
                        drawLives(g);
                        drawFruitRow(g);
                        state[52]=1;
                        state[96]=1;
                        state[0]=6;
                    }
                    if(state[0]==10) {
                        drawHud(g);
                        drawFruitRow(g);
                        drawMaze(mazeGraphics,2);
                        drawLives(g);
                        state[52]=1;
                        state[96]=1;
                        state[0]=6;
                    }
                    if(state[0]==4) {
                        drawMaze(mazeGraphics,1);
                        state[0]=6;
                    }
                    if(state[0]==5) {
                        drawMaze(mazeGraphics,0);
                        state[0]=6;
                    }

                    frameGraphics.setClip(0,0,140,155);
                    // Copy current maze
                    frameGraphics.drawImage(mazeBuffer,0,0,Graphics.TOP | Graphics.LEFT);

                    if (state[73]==1) {
                        drawTile(frameGraphics,16,45,54);
                    }
                    if (state[72]==1) {
                        drawTile(frameGraphics,15,54,84);
                    }
                    drawPowerPellets(frameGraphics,1,3,26,23);
                    if (state[75]==1) {
                        drawTile(frameGraphics,17,45,84);
                    }
                    // Extra life at 10000 points
                    if (state[37]==0 && state[11]>=1000) {
                        state[28]++;
                        drawLives(g);
                        state[37]++;
                        playMusic(6);
                    }
                    // Fruit or its points
                    if (state[88]==1) {
                        drawSprite(frameGraphics,68+levelParms[0],62,85);
                    }
                    else if (state[88]==2) {
                        drawSprite(frameGraphics,60+levelParms[0],65,83);
                    }

                    // Actors are drawn only after play setup (state[27] nonzero). Positions
                    // convert from 8-pixel cells to 5-pixel tiles by *5>>3, minus 4 to centre the
                    // sprite, so x 112 becomes 70-4 = 66. Blue ghosts and eyes are drawn before
                    // the player so it appears on top; normal ghosts are drawn after it.
                    if(state[27]!=0) {
                        int[] ghostX=new int[4];
                        int[] ghostY=new int[4];
                        for (int k=0; k<4; k++) {
                            int[] s=ghostStates[k];
                            s[3]=s[2];
                            s[4]=s[1];
                            ghostX[k]=(s[3]*5>>3)-4;
                            ghostY[k]=(s[4]*5>>3)-4;
                            if (ghostStates[k][7]>1) {
                                drawSprite(frameGraphics,s[6],ghostX[k],ghostY[k]);
                            }
                        }

                        // During the eat freeze the player is not drawn.
                        if (state[13]!=0) {
                            // Points for an eaten ghost
                            drawSprite(frameGraphics,state[30]+76-1,(state[18]*5>>3)-8,(state[19]*5>>3)-3);
                        }
                        else {
                            // The player sprite is 24 plus a frame. A fixed frame is used while
                            // frozen (state[27]==1). During play, state[61] cycles 0 to 3 each
                            // paint while moving; when blocked it holds, except that 0 becomes 2.
                            // In other cases, such as the death animation, the frame set by
                            // advanceState is used.
                            if (state[27]==1) {
                                state[21]=movementTable[3][0];
                            }
                            else if (state[1]==24 && state[3]==2) {
                                if (state[63]>=3) {
                                    if (state[61]==0) {
                                        state[61]=2;
                                    }
                                }
                                else {
                                    state[61]=(state[61]+1)&3;
                                }
                                state[21]=movementTable[state[20]+3][state[61]];
                            }
                            // The drawn position is kept so the eaten-ghost points appear where
                            // the player was last drawn.
                            state[18]=state[22];
                            state[19]=state[17];
                            drawSprite(frameGraphics,state[21] + 24,
                                    (state[18]*5>>3)-4,
                                    (state[19]*5>>3)-4);
                        }
                        for (int k=0; k<4; k++) {
                            int[] s=ghostStates[k];
                            if (s[7]==1) {
                                drawSprite(frameGraphics,s[6],ghostX[k],ghostY[k]);
                            }
                        }

                        ghostX=null;
                        ghostY=null;
                    }

                    // Blits the finished maze frame at the centred offset.
                    g.drawImage(frameBuffer,state[70],state[71],Graphics.TOP | Graphics.LEFT);
                    break;

                // Mode 3 redraws once per request: the maze with dots and the pause tile, then
                // state[0] is cleared.
                case 3:
                    if (state[0]!=0) {
                        mazeGraphics.setClip(0,0,140,155);
                        if (state[0]==10) {
                            drawHud(g);
                            drawLives(g);
                            drawFruitRow(g);
                            state[52]=1;
                        }
                        drawMaze(mazeGraphics,2);
                        drawPauseText(g);
                        state[0]=0;
                    }
                    break;

                case 5: // Loading bar
                    // Progress bar: a 93x7 outline with a yellow fill of state[42] pixels, at most
                    // 90.
                    g.setColor(0xFFFFFF);
                    g.drawRect(41,33,93,7);
                    g.setColor(0xFFFF00);
                    g.fillRect(43,35,state[42],4);
                    break;

                case 6: // Intermission
                    // The first intermission frame clears the maze buffer and redraws the HUD;
                    // later frames only clear the 32-pixel strip from y 61 where the actors run.
                    if (state[0]==1) {
                        drawHud(g);
                        mazeGraphics.setColor(0);
                        mazeGraphics.setClip(0,0,140,155);
                        mazeGraphics.fillRect(0,0,140,155);
                        drawFruitRow(g);
                        state[52]=1;
                        state[96]=1;
                        state[0]=0;
                    }
                    mazeGraphics.setColor(0);
                    mazeGraphics.setClip(0,61,140,32);
                    mazeGraphics.fillRect(0,61,140,32);
                    // Each intermission is a small phase machine in state[77]. Phase 0 places two
                    // actors, with x in sixteenths of a pixel in state[78] and state[81] (2240>>4
                    // = 140, the right edge) and sprites in state[80] and state[83]. The code
                    // after the inner switch moves them and cycles their frames, and a new phase
                    // starts when a position passes a limit. break cutscene skips that shared
                    // code.
                    cutscene: switch (state[76]) {
                        case 1:
                            // First intermission: both actors run left at 63 and 78 sixteenths per
                            // frame, about 4 and 5 pixels, until the second passes x -16
                            // (-256>>4). Both then come back right from off the left edge, faster
                            // and with other frames.
                            switch (state[77]) {
                                case 0:
                                    state[78]=2240;
                                    state[79]=77;
                                    state[80]=0;
                                    state[81]=3040;
                                    state[82]=77;
                                    state[83]=8;
                                    state[77]++;
                                    break;
                                case 1:
                                    break;
                                case 2:
                                    state[78]=-1952;
                                    state[79]=61;
                                    state[80]=4;
                                    state[81]=-896;
                                    state[82]=77;
                                    state[83]=10;
                                    state[77]++;
                                    // fall through
                                case 3:
                                    drawSprite(mazeGraphics,state[83],(state[81]>>4)+state[68],state[82]);
                                    drawSprite(mazeGraphics,state[80],(state[78]>>4)+state[68],state[79]);
                                    state[78]+=80;
                                    state[81]+=68;
                                    state[80]++;
                                    if (state[80]==8) {
                                        state[80]=4;
                                    }
                                    state[83]++;
                                    if (state[83]==12) {
                                        state[83]=10;
                                    }
                                    break cutscene;
                                default:
                                    break cutscene;
                            }
                            drawSprite(mazeGraphics,state[80],(state[78]>>4)+state[68],state[79]);
                            drawSprite(mazeGraphics,state[83],(state[81]>>4)+state[68],state[82]);
                            state[78]-=63;
                            state[81]-=78;
                            state[80]++;
                            if (state[80]==4) {
                                state[80]=0;
                            }
                            state[83]++;
                            if (state[83]==10) {
                                state[83]=8;
                            }
                            if (state[81]<-256) {
                                state[77]++;
                            }
                            break;
                        // Second intermission: once the second actor reaches the middle, state[84]
                        // counts frames. Phase 2 shows sprites 19 to 21 (state[84]/6+18 for 6 to
                        // 22) while the actor creeps 12 sixteenths per frame. Phase 3 then shows
                        // sprite 22 for 16 frames, phase 4 shows sprite 23 for 13 frames, and
                        // phase 5 holds.
                        case 2:
                            switch (state[77]) {
                                case 0:
                                    state[78]=2240;
                                    state[79]=77;
                                    state[80]=0;
                                    state[81]=3648;
                                    state[82]=77;
                                    state[83]=8;
                                    state[77]++;
                                    break;
                                case 1:
                                    break;
                                case 2:
                                    drawSprite(mazeGraphics,state[84]/6+18,state[59]/2+8+state[68],83);
                                    drawSprite(mazeGraphics,state[83],(state[81]>>4)+state[68],state[82]);
                                    state[81]-=12;
                                    if ((state[84]&1)==0) {
                                        state[83]++;
                                    }
                                    if (state[83]==10) {
                                        state[83]=8;
                                    }
                                    state[84]++;
                                    if (state[84]==23) {
                                        state[77]++;
                                        state[84]=0;
                                    }
                                    break cutscene;
                                case 3:
                                    drawSprite(mazeGraphics,22,state[59]/2+8+state[68],83);
                                    drawSprite(mazeGraphics,state[83],(state[81]>>4)+state[68],state[82]);
                                    state[84]++;
                                    if (state[84]==16) {
                                        state[77]++;
                                        state[84]=0;
                                    }
                                    break cutscene;
                                case 4:
                                    drawSprite(mazeGraphics,23,state[59]/2+8+state[68],83);
                                    drawSprite(mazeGraphics,12,(state[81]>>4)+state[68],state[82]);
                                    state[84]++;
                                    if (state[84]==13) {
                                        state[77]++;
                                        state[84]=0;
                                    }
                                    break cutscene;
                                case 5:
                                    drawSprite(mazeGraphics,23,state[59]/2+8+state[68],83);
                                    drawSprite(mazeGraphics,13,(state[81]>>4)+state[68],state[82]);
                                    break cutscene;
                                default:
                                    break cutscene;
                            }
                            drawSprite(mazeGraphics,18,state[59]/2+8+state[68],83);
                            drawSprite(mazeGraphics,state[80],(state[78]>>4)+state[68],state[79]);
                            drawSprite(mazeGraphics,state[83],(state[81]>>4)+state[68],state[82]);
                            state[78]-=63;
                            state[81]-=78;
                            state[80]++;
                            if (state[80]==4) {
                                state[80]=0;
                            }
                            state[83]++;
                            if (state[83]==10) {
                                state[83]=8;
                            }
                            // Phase 1 ends once the second actor's x reaches half the screen width
                            // plus 8.
                            if (state[81]>>4<=state[59]/2+8) {
                                state[77]++;
                                state[84]=6;
                            }
                            break;
                        // Third intermission: it runs like the first, but only the second actor
                        // comes back, alternating 110 and 46 sixteenths per frame and cycling
                        // frames 16 and 17.
                        case 3:
                            switch (state[77]) {
                                case 0:
                                    state[78]=2240;
                                    state[79]=77;
                                    state[80]=0;
                                    state[81]=3040;
                                    state[82]=77;
                                    state[83]=8;
                                    state[77]++;
                                    break;
                                case 1:
                                    break;
                                case 2:
                                    state[81]=-896;
                                    state[82]=77;
                                    state[83]=10;
                                    state[77]++;
                                    state[84]=0;
                                    // fall through
                                case 3:
                                    drawSprite(mazeGraphics,state[83],(state[81]>>4)+state[68],state[82]);
                                    if ((state[84]&1)==0) {
                                        state[81]+=110;
                                    }
                                    else {
                                        state[81]+=46;
                                    }
                                    state[83]++;
                                    if (state[83]==18) {
                                        state[83]=16;
                                    }
                                    state[84]++;
                                    break cutscene;
                                default:
                                    break cutscene;
                            }
                            drawSprite(mazeGraphics,state[80],(state[78]>>4)+state[68],state[79]);
                            drawSprite(mazeGraphics,state[83],(state[81]>>4)+state[68],state[82]);
                            state[78]-=78;
                            state[81]-=78;
                            state[80]++;
                            if (state[80]==4) {
                                state[80]=0;
                            }
                            state[83]++;
                            if (state[83]==16) {
                                state[83]=14;
                            }
                            if (state[81]<-256) {
                                state[77]++;
                            }
                            break;
                        default:
                            break;
                    }
                    // The maze buffer is drawn with the clip set wider than its 140x155 size.
                    g.setClip(state[70],state[71],196,217);
                    g.drawImage(mazeBuffer,state[70],state[71],Graphics.TOP | Graphics.LEFT);
                    break;

                case 8: { // Help text
                    // Scrolls by the held step, clamped to 0 through length minus visibleLines; 60
                    // lines with 24 visible allows positions 0 to 36.
                    scrollPos+=scrollDelta;
                    scrollPos=Math.max(0,scrollPos);
                    scrollPos=Math.min(helpLines.length-visibleLines,scrollPos);
                    g.setColor(0);
                    g.fillRect(0,0,state[59],state[60]);
                    g.setColor(0xFFFFFF);
                    g.setFont(font);
                    for (int i=0; i<visibleLines; i++) {
                        String s=helpLines[scrollPos+i];
                        // indexOf != 0 means the marker is not at the start; only a leading marker
                        // centres a line.
                        if (s.indexOf("%CENTER%")!=0) {
                            g.drawString(s,2,2+i*font.getHeight(),Graphics.TOP | Graphics.LEFT);
                        }
                        else {
                            g.drawString(s.substring("%CENTER%".length()),
                                    (state[59]-font.stringWidth(s.substring("%CENTER%".length())))/2,
                                    2+i*font.getHeight(),Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    break;
                }

                default:
                    break;
            }

            // The rest of paint draws in the 176x208 area.
            g.setClip(0,0,176,208);
            if (state[52]==1) {
                // The score is drawn right to left, ending 8 pixels before the fixed 0 tile that
                // drawHud puts at x 130. A score of 0 draws no digits, leaving only that tile.
                drawNumber(g,state[11],122+state[70],state[71]-9);
                state[52]=0;
            }

            // Sound indicator
            if (state[0]==6) {
                // Sound on (2) shows tile 18; off fills the same area black.
                if (state[40]==2) {
                    drawTile(g,18,1,state[60]-8);
                }
                else {
                    g.setColor(0);
                    g.setClip(1,state[60]-8,uiRects[18][2],uiRects[18][3]);
                    g.fillRect(1,state[60]-8,uiRects[18][2],uiRects[18][3]);
                }
                state[0]=0;
            }

            // Frame timing
            if (state[3]==7) {
                // Busy-waits rather than sleeping: 100 ms in mode 7, otherwise state[86] ms since
                // the previous paint ended. A paint that took longer gets no wait.
                while((System.currentTimeMillis()-frameStart)<100L) {}
            }
            else{
                while ((System.currentTimeMillis()-frameStart)<state[86]) {}
            }
            // Count down timers, skipping long stalls
            if (System.currentTimeMillis()-frameStart<3000L) {
                // A gap of 3 s or more, such as after the app was hidden, is not subtracted, so
                // timers do not jump ahead. In play, the blue, fruit, release and phase timers
                // stop during the eat freeze, while state[85] keeps running because it times the
                // freeze.
                int delta = (int)(System.currentTimeMillis() - frameStart);
                if(state[3]==2) {
                    for (int k=0; k<4; k++) {
                        int[] s=ghostStates[k];
                        if (s[12]>0 && state[13]==0) {
                            s[12]-=delta;
                        }
                        if (s[12]<0) s[12]=0;
                    }
                    if (state[24]>0 && state[13]==0) state[24]-=delta;
                    if (state[24]<0) state[24]=0;
                    if (state[12]<3 && state[13]==0) {
                        state[29]+=delta;
                    }
                    if (state[31]<7 && state[13]==0) {
                        state[32]+=delta;
                    }
                    if(state[85]>0) state[85]-=delta;
                    if(state[85]<0) state[85]=0;
                }
                if(state[3]==6) {
                    if(state[85]>0) state[85]-=delta;
                    if(state[85]<0) state[85]=0;
                }
            }

            // Every 5 s a garbage collection runs, and when no tune is playing the players are
            // freed too.
            if (System.currentTimeMillis()>gcTime) {
                if(musicReady) {
                    for(int i=0;i<8;i++) players[i].deallocate();
                }
                System.gc();
                gcTime=System.currentTimeMillis() + 5000L;
            }

            // Measured after all waiting and drawing, so the next wait counts from the end of this
            // paint.
            frameStart = System.currentTimeMillis();
        }

        /**
         * Copies one rectangle of the sprite sheet to (x,y): it clips to the destination size and
         * draws the whole sheet shifted by the source corner. Sprite 0, {0,405,16,16}, drawn at
         * (66,40) puts the sheet at (66,-365). The clip is left set, so wider drawing must reset
         * it.
         */
        public void drawSprite(Graphics g,int value,int x,int y) {
            g.setClip(x,y,spriteRects[value][2],spriteRects[value][3]);
            g.drawImage(spriteSheet,x-spriteRects[value][0],y-spriteRects[value][1],Graphics.TOP | Graphics.LEFT);
        }

        /**
         * Same technique with the uiRects table; drawNumber uses tiles 3 to 12 for the digits 0 to
         * 9.
         */
        public void drawTile(Graphics g,int tile,int x,int y) {
            g.setClip(x,y,uiRects[tile][2],uiRects[tile][3]);
            g.drawImage(spriteSheet,x-uiRects[tile][0],y-uiRects[tile][1],Graphics.TOP|Graphics.LEFT);
        }

        // Draws the digits right to left, ending at x
        public void drawNumber(Graphics g,int value,int x,int y) {
            // For example, 1234 draws 4 at x, 3 at x-8, 2 at x-16 and 1 at x-24; a value of 0
            // draws nothing.
            int digit;
            while(value!=0) {
                digit=value % 10;
                value/=10;
                drawTile(g,3+digit,x,y);
                x=x - 8;
            }
        }

        /**
         * Bit 0 of txtBits picks maze image 23 instead of 22, which is how the end-of-level flash
         * alternates. With bit 1 set, it also draws each cell whose content is below 3 from maze
         * as tile 0, 1 or 2, then a 10-pixel white line at y 62.
         */
        public void drawMaze(Graphics g,int txtBits){
            if ((txtBits&1)==0) {
                drawTile(g,22,0,0);
            }
            else {
                drawTile(g,23,0,0);
            }
            if((txtBits &  2) ==  2 ) {
                int k=0;
                for(int j = 0; j < 31; j++) {
                    for(int i = 0; i < 28; i++) {
                        if ((maze[k] & 15) < 3) {
                            drawTile(g,maze[k] & 15,i*5,j*5);
                        }
                        k++;
                    }
                    // Skips columns 28 and 29 of each row, which are not drawn.
                    k+=2;
                }
                g.setColor(0xFFFFFF);
                g.setClip(65,62,10,1);
                g.drawLine(65,62,74,62);
                return;
            }
        }

        /**
         * Clears the whole screen, then draws tile 13 and a fixed 0 digit at x 130 on the line
         * nine pixels above the maze.
         */
        public void drawHud(Graphics g) {
            g.setColor(0);
            g.setClip(0, 0, state[59], state[60]);
            g.fillRect(0, 0, state[59], state[60]);

            drawTile(g,13,state[70],state[71]-9);
            drawTile(g,3,130+state[70],state[71]-9);
        }

        /**
         * Pause tile 17 over the middle of the maze, offset by the maze position.
         */
        public void drawPauseText(Graphics g) {
            drawTile(g,17,45+state[70],84+state[71]);
        }

        /**
         * Clears the row below the maze and draws one icon per life, at most five, 10 pixels apart
         * starting at x 10.
         */
        public void drawLives(Graphics g) {
            g.setColor(0);
            g.setClip(10+state[70],155+state[71],44,11);
            g.fillRect(10+state[70],155+state[71],44,11);

            int k = Math.min(5, state[28]);
            for(int i=0; i<k; i++) {
                drawTile(g,19,(2+i*2)*5+state[70],156+state[71]);
            }
        }

        /**
         * Clears the 80-pixel strip right of the lives and draws the fruit of up to the last seven
         * levels, newest at x 125 and each older one 10 pixels further left. Level 9 shows levels
         * 3 to 9, and levels past 20 use row 20's fruit.
         */
        public void drawFruitRow(Graphics g) {
            g.setColor(0);
            g.setClip(60+state[70],155+state[71],80,8);
            g.fillRect(60+state[70],155+state[71],80,8);

            // The fruits of the last seven levels
            int lvl=state[25]-6;
            if (lvl<0) lvl=0;

            for(int i=lvl; i<=state[25]; i++) {
                int fruit=i;
                if(fruit>20) fruit=20;
                drawSprite(g,60+levelParams[fruit][0],(25-(i-lvl)*2)*5+state[70],156+state[71]);
            }
        }

        // Blinks the energizers in the given corners while playing
        public void drawPowerPellets(Graphics g,int x1,int y1,int x2,int y2) {
            // With the arguments paint passes, the energizer cells are (1,3), (26,3), (1,23) and
            // (26,23). During play, in alternate 256 ms spans, they are covered with tile 0;
            // otherwise tile 2 is drawn, so they blink. Eaten ones, no longer 2, are skipped.
            if (((int)System.currentTimeMillis() & 256)!=0 && state[27]>=2 && state[3]==2) {
                if ((maze[y1*30+x1]&15)==2) {
                    drawTile(g,0,x1*5,y1*5);
                }
                if ((maze[y1*30+x2]&15)==2) {
                    drawTile(g,0,x2*5,y1*5);
                }
                if ((maze[y2*30+x1]&15)==2) {
                    drawTile(g,0,x1*5,y2*5);
                }
                if ((maze[y2*30+x2]&15)==2) {
                    drawTile(g,0,x2*5,y2*5);
                }
            }
            else {
                if ((maze[y1*30+x1]&15)==2) {
                    drawTile(g,2,x1*5,y1*5);
                }
                if ((maze[y1*30+x2]&15)==2) {
                    drawTile(g,2,x2*5,y1*5);
                }
                if ((maze[y2*30+x1]&15)==2) {
                    drawTile(g,2,x1*5,y2*5);
                }
                if ((maze[y2*30+x2]&15)==2) {
                    drawTile(g,2,x2*5,y2*5);
                }
            }
        }

        /**
         * Runs on the UI thread, synchronized with paint. The star key toggles sound between 2
         * (on) and 1 (off), saves it and requests a redraw of the sound icon. On the title screen,
         * key code 20 requests a game start and shows the help and pause commands. In help, codes
         * 1 and 6 start scrolling up or down. Every key then replaces pressedKeys with its
         * direction bit, 0 for a non-direction key.
         */
        public synchronized void keyPressed(int keyCode){
            if(state[3]==5 && keyCode==KEY_POUND) {
                skipRequested=true;
            }
            if(keyCode == KEY_STAR) {
                // Toggle sound
                log("key star: "+keyCode);

                if(state[40]==1) {
                    state[40]=2;
                }
                else {
                    state[40]=1;
                }

                state[0]=6;

                saveData[2]=(byte) state[40];

                saveRecord();
            }
            else if(state[3]==1 && keyCode==20) {
                startRequested=true;
                clearCommands();
                addCommand(commands[4]);
                addCommand(commands[1]);
            }
            else if(state[3]==8 && keyCode==1) {
                scrollDelta=-1;
            }
            else if(state[3]==8 && keyCode==6) {
                scrollDelta=1;
            }
            pressedKeys=keyToDirection(keyCode);
        }

        /**
         * Repeats refresh the direction bit, so a held key keeps steering.
         */
        public synchronized void keyRepeated(int keyCode){
            skipRequested=false;
            pressedKeys=keyToDirection(keyCode);
        }

        /**
         * Any release stops help scrolling. Direction bits are cleared here only for the pound key
         * in mode 5; otherwise the last pressed direction stays in pressedKeys.
         */
        public synchronized void keyReleased(int keyCode){
            scrollDelta=0;

            if(state[3]==5 && keyCode==KEY_POUND){
                skipRequested=false;

                int e=keyToDirection(keyCode);

                pressedKeys&=(~e);
            }
        }

        // Returns the key bit: 1 up, 2 down, 4 left, 8 right, 16 fire
        public int keyToDirection(int v) {
            // Game actions are checked first, then number keys: 4 and 7 left, 6 and 9 right, 1 to
            // 3 up, 8 down and 0 fire. Because the checks run in that order, 7 and 9 always give
            // left and right. Only one bit is ever returned.
            app_log("* = 42");
            app_log("K = "+v);
            int result=0;
            int gameAction=getGameAction(v);

            if (v==KEY_STAR) {
                app_log("key=star_key!");
            }

            if (gameAction==LEFT || v==KEY_NUM4 || v==KEY_NUM7) {
                app_log("left!");
                result=4;
            }
            else if (gameAction==RIGHT || v==KEY_NUM6 || v==KEY_NUM9) {
                app_log("right!");
                result=8;
            }
            else if (gameAction==UP || v==KEY_NUM1 || v==KEY_NUM2 || v==KEY_NUM3) {
                result=1;
            }
            else if (gameAction==DOWN || v==KEY_NUM7 || v==KEY_NUM8) {
                result=2;
            }
            else if (gameAction==FIRE || v==KEY_NUM0 || v==KEY_NUM9) {
                result=16;
            }
            return result;
        }

        private void app_log(String message) {
            log(message);
        }

        // Directions: 0 right, 1 down, 2 left, 3 up
        public void readDirection(){
            // Priority is right, then left, down and up; with no bit set, the previous request
            // stands.
            if ((pressedKeys&8)!=0) {
                requestedDirection=0;
            }
            else if ((pressedKeys&4)!=0) {
                requestedDirection=2;
            }
            else if ((pressedKeys&2)!=0) {
                requestedDirection=1;
            }
            else if ((pressedKeys&1)!=0) {
                requestedDirection=3;
            }
        }

        /**
         * Switches screens for soft-key commands, swapping in the matching pair of commands each
         * time. Help remembers the current mode, with play turned into paused, and Menu returns to
         * it with a redraw request. Pause and Resume flip between modes 4 and 2, and tick does
         * nothing in mode 4. Title abandons the game. Exit destroys the app and notifies the
         * platform at once.
         */
        public synchronized void commandAction(Command comm, Displayable disp) {
            if(comm == commands[0]) {
                destroyApp(true);
                notifyDestroyed();
            }
            else if(comm == commands[4]) {
                // Show help
                scrollPos=0;
                previousState = state[3]!=2 ? state[3] : 4;
                state[3]=8;
                clearCommands();
                addCommand(commands[3]);
                // commands[6] has an empty label and fills the second soft key in help.
                addCommand(commands[6]);
            }
            else if(comm == commands[3]) {
                // Return to previous screen
                state[3]=previousState;
                clearCommands();
                // Returning to any mode other than the title or paused screen adds no commands and
                // requests no redraw.
                if(state[3]==1) {
                    addCommand(commands[4]);
                    addCommand(commands[0]);
                    state[0]=1;
                } else if(state[3]==4) {
                    addCommand(commands[5]);
                    addCommand(commands[2]);
                    state[0]=2;
                }
            }
            else if(comm == commands[1]) { // PAUSE
                startRequested = false;
                state[3] = 4;
                clearCommands();
                addCommand(commands[5]);
                addCommand(commands[2]);
            }
            else if(comm == commands[2]) { // RESUME
                startRequested = false;
                state[3] = 2;
                clearCommands();
                addCommand(commands[4]);
                addCommand(commands[1]);
            }
            else if(comm == commands[5]) { // TITLE
                startRequested = false;
                state[3] = 1;
                // Sequence step 0 and the cleared play flags make the next start a fresh game.
                state[0] = 1;
                state[1] = 0;
                state[27] = 0;
                state[35] = 0;
                state[75] = 0;
                clearCommands();
                addCommand(commands[4]);
                addCommand(commands[0]);
            }
        }

        public void clearCommands() {
            // Removing a command that isn't on the canvas has no effect.
            for(int i=0;i<commands.length;i++) {
                removeCommand(commands[i]);
            }
        }


        /**
         * Called by the media system. At the end of any tune it marks music ready for playMusic
         * and frees all players; the event is compared by reference with the constant string.
         */
        public void playerUpdate(Player player, String event, Object eventData) {
            try {
                if (event==PlayerListener.END_OF_MEDIA) {
                    musicReady=true;
                    for (int i=0; i<8; i++) {
                        players[i].deallocate();
                    }
                    return;
                }
            } catch(Exception e) {
            }
        }


        // Splits the help lines to fit the screen width
        public void wrapText() {
            // Vector with initial capacity 0 that grows by one element at a time.
            Vector wrappedLines=new Vector(0,1);

            int width=getWidth()-4;
            for (int i=0; i<helpLines.length; i++) {
                boolean done=false;
                // The centre marker is stripped for measuring and put back on every output line.
                // Each leading %INDENT% becomes one space, which is added again at the start of
                // each continuation line.
                String remainder=((helpLines[i].indexOf("%CENTER%")!=0) ? helpLines[i] : helpLines[i].substring("%CENTER%".length())).trim();
                String indent="";
                while (remainder.indexOf("%INDENT%")==0) {
                    remainder=remainder.substring("%INDENT%".length());
                    indent=indent + " ";
                }
                remainder=indent + remainder;

                while (!done) {
                    int breakAt=-1;

                    // Only lines wider than the screen minus 4 pixels that contain a space are
                    // split. The scan moves from space to space while the text before it fits, so
                    // lastIndex ends as the position of the last fitting space. If even the first
                    // word is too wide, lastIndex is -1 and the break falls at the first space, so
                    // a long word overflows rather than being cut.
                    if (font.stringWidth(remainder)>width && remainder.indexOf(" ",0)!=-1) {
                        boolean doneBreaking=false;
                        int index=0;
                        while (!doneBreaking) {
                            int lastIndex=index-1;
                            index=remainder.indexOf(" ",index);
                            if (index!=-1 && font.stringWidth(remainder.substring(0,index))<=width) {
                                index++;
                                continue;
                            }
                            doneBreaking=true;
                            breakAt= lastIndex!=-1 ? lastIndex : index;
                        }
                    }

                    if (breakAt==-1) {
                        done=true;
                        wrappedLines.addElement((helpLines[i].indexOf("%CENTER%")!=0 ? "" : "%CENTER%") + remainder);
                        continue;
                    }
                    wrappedLines.addElement((helpLines[i].indexOf("%CENTER%")!=0 ? "" : "%CENTER%") + remainder.substring(0,breakAt));
                    // The space at breakAt is dropped and the indent put back; the loop repeats
                    // until the rest fits.
                    remainder=indent + remainder.substring(breakAt+1);
                }
            }

            // Replaces helpLines with the wrapped lines; visibleLines and the help screen read
            // this new array.
            helpLines=new String[wrappedLines.size()];
            for (int i=0; i<wrappedLines.size(); i++) {
                helpLines[i]=(String)wrappedLines.elementAt(i);
            }
        }

    }

}
