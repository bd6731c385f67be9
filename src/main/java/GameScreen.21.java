import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static DataReader reader;
	private static DataReader currentReader;
	private static int[] palette;
	private static int bufferLength;
	private static int bufferOffset;
	private static byte[] trnsTag = "tRNS".getBytes();
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] idatTag = "IDAT".getBytes();
	private static byte[] readBuffer = new byte[4096];
	private static byte[] inflateBuffer = new byte[6252];
	private static byte[] outputBuffer = new byte[6252];
	private static Image[] spriteImages = new Image[292];
	private static Image[] images = new Image[32];
	private static int openResource = -1;
	private static int frameDelta;
	private static int resourceSize;
	private static byte[] flags4;
	private static int[] chunkOffsets;
	private static int keyState;
	private static int lastKey;
	private static int tickCount = 0;
	private static Graphics graphics;
	public static Thread gameThread;
	private static boolean running;
	private static int screenState;
	private static int timer;
	private static int mode;
	private static int nextMode;
	private static int previousMode;
	private static int modeTimer;
	private static int fadeLevel;
	private static int messageCount;
	private static Entity[] entities;
	private static int messageIndex;
	private static int messageTimer;
	private static boolean paused;
	private static int[] soundIds;
	private static int[] rectKeys;
	private static int[] animStates;
	private static int[] cosTable;
	private static int[] textOffsets;
	private static boolean soundOn;
	private static String statusText;
	private static boolean vibrationOn;
	private static boolean saveExists;
	private static boolean saveLoaded;
	private static boolean titleShown;
	private static boolean needsRedraw;
	private static boolean hasTopMarker;
	private static int cameraX;
	private static int cameraY;
	private static int gameState;
	private static boolean animating2;
	private static int scrollOffsetX;
	private static int scrollOffsetY;
	private static int anchorX3;
	private static int anchorY3;
	private static String[] textLines;
	private static int[] hotspotIds;
	private static int[] choiceIds;
	private static int[] flags;
	private static int hiddenClueId;
	private static int[] entryTable;
	private static int entryCount;
	private static int[] tileIds;
	private static int[] enemyData;
	private static int enemyCount;
	private static int[] animFrames;
	private static int animCount;
	private static int[] frameIds;
	private static int frameCount;
	private static int[] hooks;
	private static int hookCount;
	private static int[] musicIds;
	private static int musicCount;
	private static int[] paletteIds;
	private static int paletteCount;
	private static int[] mapIds;
	private static int cursorState;
	private static int cursorOffsetX;
	private static int cursorOffsetY;
	private static int cursorScrollX;
	private static int cursorScrollY;
	private static int cursorTarget;
	private static int cursorStepX;
	private static int cursorStepY;
	private static boolean isAnimating;
	private static int animTarget;
	private static int lastSelection2;
	private static int footerHeight;
	private static int cardAction;
	private static boolean choiceActive;
	private static boolean choiceDone;
	private static boolean hasPreview;
	private static boolean hasHint;
	private static boolean hasPlayed;
	private static int actionDelay;
	private static int pendingCard;
	private static boolean isFaceUp;
	private static String[] labels;
	private static String[] bodyLines;
	private static int listScroll;
	private static int listPage;
	private static int listStep;
	private static boolean hiddenMode;
	private static boolean searchMode;
	private static boolean bonusReady;
	private static boolean hintPending;
	private static int dragDx;
	private static int dragDy;
	private static int dragTimer;
	private static int pointerX;
	private static int pointerY;
	private static int[] bgIndices;
	private static int[] chunkTable;
	private static int choiceCount;
	private static int[] geometry;
	private static int[] kinds;
	private static int[] order;
	private static int[] orientations;
	private static int[] positions;
	private static int flag;
	private static int puzzleTarget;
	private static int puzzleOriginX;
	private static int puzzleOption;
	private static int puzzleHeaderLen;
	private static int expand;
	private static int puzzleBodyStart;
	private static int puzzleBranchCount;
	private static int puzzleTableStart;
	private static int count2;
	private static int puzzleSelected;
	private static int puzzleSpan;
	private static int puzzleLeft;
	private static int puzzleTop;
	private static int originX;
	private static int puzzleDragX;
	private static int puzzleDragY;
	private static int puzzleDragging;
	private static int puzzleSnap;
	private static int objectScroll;
	private static int objectCursor;
	private static int evidenceLimit;
	private static boolean moved;
	private static int focus;
	private static int evidenceScroll;
	private static int evidenceCursor;
	private static int evidenceChoice;
	private static boolean changed;
	private static int evidenceCount;
	private static int objectX;
	private static int objectY;
	private static int cooldown;
	private static int[] objectItems;
	private static String[] helpLabels;
	private static int objectIndex;
	private static int[] sceneData;
	private static String[] hintLabels;
	private static int cellLength;
	private static int currentScene;
	private static boolean scanning;
	private static int lastSceneNo;
	private static int episodeId;
	private static int[] preloadIds;
	private static int lastEpisodeNo;
	private static int sceneDataId;
	private static int touchedId;
	private static boolean firstFrame;
	private static boolean frameReady;
	private static int busy;
	private static int[] branchData;
	private static int branchMode;
	private static int branchX;
	private static int branchY;
	private static int branchW;
	private static int branchH;
	private static int branchOptionStart;
	private static int branchCount;
	private static int branchPartStart;
	private static int branchPartCount;
	private static int blinkCounter;
	private static boolean branchFlag;
	private static int branchHover;
	private static int branchPressed;

	private static void loadObjectTable() {
		byte[] data;
		if ((data = loadRecord("nciObj")) == null) {
			return;
		}
		try {
			currentReader = openReader(data);
			// big-endian int, or -1 when the reader runs out of data
			int count = (currentReader.pos += 4) > currentReader.limit && !ensureAvailable(currentReader, 4) ? -1
					: currentReader.data[currentReader.pos - 4] << 24 | (currentReader.data[currentReader.pos - 3] & 0xff) << 16
					| (currentReader.data[currentReader.pos - 2] & 0xff) << 8 | currentReader.data[currentReader.pos - 1] & 0xff;
			// The record holds only the flat array and no row width, so cellLength from the
			// current scene script must match the one used when the record was written.
			if (sceneData.length != count) {
				sceneData = null;
				sceneData = new int[count];
			}
			for (int i = 0; i < count; i++) {
				sceneData[i] = (currentReader.pos += 4) > currentReader.limit && !ensureAvailable(currentReader, 4) ? -1
						: currentReader.data[currentReader.pos - 4] << 24 | (currentReader.data[currentReader.pos - 3] & 0xff) << 16
						| (currentReader.data[currentReader.pos - 2] & 0xff) << 8 | currentReader.data[currentReader.pos - 1] & 0xff;
			}
			currentReader = nextReader(currentReader);
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Each row of sceneData is id, type, a value the scan never reads, three list counts, and then
	 * the three lists. A type 2 row activates with flag 0 when every row named in its first list
	 * has type 1, or when every item in its second list has state 1. A type 0 row activates with
	 * flag 1 when every item in its third list has state 1.
	 */
	private static boolean findReadyScene() {
		// tryActivateScene calls back into this method, so this guard stops a scan from starting
		// inside another scan.
		if (scanning) {
			return false;
		}
		scanning = true;
		int rows = sceneData.length / cellLength;
		int row = 0;
		for (int index = 0; index < rows; index++) {
			int type;
			if ((type = sceneData[row + 1]) == 2) {
				int count;
				if ((count = sceneData[row + 3]) > 0) {
					int k = row + 6;
					int match = 1;
					for (int n = 0; n < count; n++) {
						// This gives the start of the row with the named id, and offset + 1 is
						// that row's type.
						int offset = findRowStart(sceneData, cellLength, sceneData[k++]);
						if (sceneData[offset + 1] != 1) {
							match = 0;
							break;
						}
					}
					if (match == 1 && tryActivateScene(sceneData[row], 0)) {
						scanning = false;
						return true;
					}
				}
				if ((count = sceneData[row + 4]) > 0) {
					int k = row + 6 + sceneData[row + 3];
					int match = 1;
					for (int n = 0; n < count; n++) {
						if (itemState(lookupItem(sceneData[k++]), 1) != 1) {
							match = 0;
							break;
						}
					}
					if (match == 1 && tryActivateScene(sceneData[row], 0)) {
						scanning = false;
						return true;
					}
				}
			}
			int count;
			if (type == 0 && (count = sceneData[row + 5]) > 0) {
				int k = row + 6 + sceneData[row + 3] + sceneData[row + 4];
				int match = 1;
				for (int n = 0; n < count; n++) {
					if (itemState(lookupItem(sceneData[k++]), 1) != 1) {
						match = 0;
						break;
					}
				}
				if (match == 1 && tryActivateScene(sceneData[row], 1)) {
					scanning = false;
					return true;
				}
			}
			row += cellLength;
		}
		scanning = false;
		return false;
	}

	/**
	 * The old labels are cleared before new ones are built for the chosen scene.
	 */
	private static void selectScene(int sceneNo) {
		currentScene = sceneNo;
		clearStrings(hintLabels);
		hintLabels = null;
		hintLabels = buildMenuLabels(sceneNo, sceneData, cellLength, 2, 1);
	}

	private static int getSceneValue(int index) {
		return findRecordIndex(sceneData, cellLength, index);
	}

	private static boolean tryActivateScene(int sceneId, int flagValue) {
		boolean ok;
		// A currentScene of -1 means no scene is selected, so no rescan follows the flag change.
		if ((ok = setRecordFlag(sceneData, cellLength, sceneId, flagValue, true)) && currentScene != -1) {
			// keep activating until no further scene becomes ready
			while (findReadyScene()) {
			}
			selectScene(currentScene);
		}
		return ok;
	}

	private static int getCellValue(int row, int col) {
		return sceneData[row * cellLength + 1];
	}

	private static int parseScript2(int[] script, int start) {
		lastSceneNo = script[1];
		int i = 2;
		do {
			switch (script[i]) {
			case -16777216: {
				i = skipBlock(script, i);
				break;
			}
			// The values between the opening and closing markers become bgIndices, and parsing
			// resumes after the closing marker.
			case -16777171: {
				int n = 0;
				int begin = i + 1;
				int k = begin;
				do {
					n++;
					k++;
				} while (script[k] != -16777170);
				bgIndices = null;
				bgIndices = new int[n];
				System.arraycopy(script, begin, bgIndices, 0, n);
				i = k + 1;
				break;
			}
			case -16777016: {
				i = collectSegments(script, i);
				break;
			}
			case -16776995: {
				i++;
				break;
			}
			case -16776960: {
				i = parseFrameEntries(script, i);
				break;
			}
			default: {
				break;
			}
			}
		} while (i < script.length);
		return -100;
	}

	/**
	 * The key joins the two numbers, so episode 3 and scene 2 give "EPISODE3_SCENE2". A result of
	 * -100 means the scene is built from the resource data instead.
	 */
	private static int loadEpisodeScene(int sceneNo) {
		int i;
		lastEpisodeNo = sceneNo;
		if ((i = selectEpisode(10, new StringBuffer().append("EPISODE").append(episodeId).append("_SCENE").append(lastEpisodeNo).toString())) == -100) {
			loadSection(14);
			loadStringGroup(17);
			i = loadSceneScript(loadIntSection(10, 65541, null), 0);
		}
		return i;
	}

	/**
	 * The script holds the scene data id at 1, the preload count at 2 and the chunk count at 3.
	 * The preload ids start at 4, then the chunk ids, then the marked blocks. With 2 preloads and
	 * 1 chunk, the preloads sit at 4 and 5, the chunk at 6, and the blocks start at 7.
	 */
	private static int loadSceneScript(int[] script, int start) {
		sceneDataId = script[1];
		preloadIds = null;
		preloadIds = new int[script[2]];
		System.arraycopy(script, 4, preloadIds, 0, preloadIds.length);
		// This table maps a preload id to a section to load, where -1 means there is nothing to
		// load.
		int[] match = loadIntSection(sectionOf(65543), 65543, null);
		for (int j = 0; j < preloadIds.length; j++) {
			if (match[preloadIds[j]] != -1) {
				loadSection(match[preloadIds[j]]);
			}
		}
		int i = 4 + preloadIds.length;
		for (int j = 0; j < script[3]; j++) {
			runScriptChunk(script[i]);
			i++;
		}
		footerHeight = 33;
		cursorState = -1;
		clearRectKey(-1);
		choiceCount = 0;
		for (int j = 0; j < 4; j++) {
			choiceIds[j] = -1;
		}
		do {
			switch (script[i]) {
			case -16777212:
				gameState = 1;
				i = runScript(script, i);
				animating2 = true;
				break;
			case -16777198:
				i = parseBlock(script, i);
				break;
			case -16777196:
				gameState = 2;
				i = parseScript(script, i);
				break;
			case -16777166:
				gameState = 4;
				i = loadScript(script, i);
				break;
			case -16777086: {
				int begin = i + 1;
				currentScene = -1;
				// A scene table therefore has rows of at least 3 ints even when every record is
				// shorter.
				cellLength = 3;
				scanning = false;
				// first pass: count records and find the widest one
				int n = 0;
				int r = begin;
				while (script[r] != -16777085) {
					int size = 6 + script[r + 3] + script[r + 4] + script[r + 5];
					if (cellLength < size) {
						cellLength = size;
					}
					r += size;
					n++;
				}
				// Every row is padded to the widest record so that row n starts at n * cellLength.
				// For example, records of 8 and 11 ints give cellLength 11 and 22 ints, and the
				// shorter row ends in zeros.
				sceneData = null;
				sceneData = new int[n * cellLength];
				int src = begin;
				int dest = 0;
				while (script[src] != -16777085) {
					int size = 6 + script[src + 3] + script[src + 4] + script[src + 5];
					System.arraycopy(script, src, sceneData, dest, size);
					src += size;
					dest += cellLength;
				}
				i = src + 1;
				break;
			}
			case -16777066: {
				gameState = 7;
				int begin = i;
				branchX = script[begin + 3];
				branchY = script[begin + 2];
				branchW = script[begin + 4];
				branchH = script[begin + 5];
				int j;
				for (j = begin; script[j] != -16777210; j++) {
				}
				// Offsets are kept relative to begin so that they index branchData after the copy
				// below.
				branchOptionStart = j - begin + 1;
				for (; script[j] != -16777064; j++) {
				}
				branchPartStart = j - begin + 1;
				for (; script[j] != -16777065; j++) {
				}
				int size = j - begin + 1;
				branchData = null;
				branchData = new int[size];
				System.arraycopy(script, begin, branchData, 0, size);
				branchCount = 0;
				for (int k = branchOptionStart; branchData[k] != -16777209; k++) {
					if (branchData[k] == -16777212) {
						branchCount++;
					}
				}
				branchPartCount = 0;
				int k = branchPartStart;
				// Each branch part takes 9 ints up to the end marker.
				while (branchData[k] != -16777063) {
					k += 9;
					branchPartCount++;
				}
				initSprite(3, 0, 0, 240, 298 - footerHeight, true);
				// When the entry after the first option marker is this marker, no script runs and
				// mode 1 starts without animation.
				if (branchData[findBranchPart(0) + 1] != -16777211) {
					runScript(branchData, findBranchPart(0));
					branchMode = 0;
					animating2 = true;
				} else {
					branchMode = 1;
					animating2 = false;
				}
				blinkCounter = 0;
				branchFlag = false;
				branchHover = 0;
				branchPressed = 0;
				i = j + 1;
				break;
			}
			case -16777056: {
				gameState = 8;
				int begin = i;
				puzzleTarget = script[begin + 1];
				puzzleOriginX = script[begin + 2];
				puzzleOption = script[begin + 3];
				int j;
				for (j = begin; script[j] != -16777136 && script[j] != -16777210; j++) {
				}
				puzzleHeaderLen = j - begin + 1;
				for (; script[j] != -16777210; j++) {
				}
				puzzleBodyStart = j - begin + 1;
				for (; script[j] != -16777054; j++) {
				}
				puzzleTableStart = j - begin + 1;
				for (; script[j] != -16777055; j++) {
				}
				int size;
				geometry = new int[size = j - begin + 1];
				System.arraycopy(script, begin, geometry, 0, size);
				expand = 0;
				int n = puzzleHeaderLen;
				if (geometry[n] != -16777212) {
					for (; geometry[n] != -16777135; n++) {
						expand++;
					}
				}
				puzzleBranchCount = 0;
				for (int k = puzzleBodyStart; geometry[k] != -16777209; k++) {
					if (geometry[k] == -16777212) {
						puzzleBranchCount++;
					}
				}
				puzzleSelected = 0;
				puzzleSpan = 0;
				count2 = 0;
				// Each table entry is 6 ints plus the extra count stored at offset 5.
				for (int k = puzzleTableStart; geometry[k] != -16777053; k += 6 + geometry[k + 5]) {
					count2++;
				}
				kinds = new int[count2];
				orientations = new int[count2];
				for (int k = 0; k < count2; k++) {
					kinds[k] = 1;
					orientations[k] = 0;
					rotatePiece(k, nextRandom());
				}
				// A target of -1 picks a random piece. The chosen piece becomes kind 3 with
				// orientation 0, whatever rotation it was given above.
				if (puzzleTarget == -1) {
					puzzleTarget = nextRandom() % count2;
				}
				kinds[puzzleTarget] = 3;
				orientations[puzzleTarget] = 0;
				order = new int[count2];
				positions = new int[count2];
				int k = puzzleTableStart;
				for (int p = 0; p < count2; p++) {
					order[p] = k;
					k += 6 + geometry[k + 5];
				}
				puzzleSelected = 0;
				puzzleSpan = layoutPieces(1, 0);
				cameraX = 120;
				cameraY = 149;
				// scroll so that the target piece sits at the screen anchor
				int targetX = (anchorX3 >> 1) + geometry[order[puzzleTarget] + 1];
				int targetY = (anchorY3 >> 1) + geometry[order[puzzleTarget] + 2];
				int anchorX = 120 - scrollOffsetX;
				int anchorY = 223 - scrollOffsetY;
				// The old scroll cancels out here, so scrollOffsetX becomes 120 - targetX and
				// scrollOffsetY becomes 223 - targetY before clamping. A targetX of 200 gives -80.
				scrollOffsetX -= targetX - anchorX;
				scrollOffsetY -= targetY - anchorY;
				clampScroll(false);
				objectX = scrollOffsetX;
				objectY = scrollOffsetY;
				originX = 29;
				puzzleDragX = 0;
				puzzleLeft = originX - 1;
				puzzleTop = originX;
				puzzleSnap = 1;
				puzzleDragY = 0;
				puzzleDragging = 1;
				// A row of pieces narrower than 182 is centred. A span of 100 gives (240 - 100) >>
				// 1 = 70.
				if (182 > puzzleSpan) {
					originX = 240 - puzzleSpan >> 1;
				}
				runScript(geometry, findSlot(0));
				flag = 0;
				animating2 = true;
				cooldown = 3000;
				objectScroll = 0;
				objectCursor = 0;
				evidenceLimit = 240;
				moved = false;
				focus = -1;
				evidenceScroll = 0;
				evidenceCursor = 0;
				evidenceChoice = -1;
				changed = false;
				evidenceCount = 0;
				i = j + 1;
				break;
			}
			case -16777016:
				i = collectSegments(script, i);
				break;
			case -16777001: {
				objectIndex = -1;
				int n = 0;
				int begin = i + 1;
				int k;
				for (k = begin; script[k] != -16777000; k++) {
					n++;
				}
				objectItems = null;
				objectItems = new int[n];
				System.arraycopy(script, begin, objectItems, 0, n);
				i = k + 1;
				break;
			}
			case -16776960:
				i = parseFrameEntries(script, i);
				break;
			case -16776913:
				i++;
				break;
			// The marker is followed by a count and then that many clue ids. A single clue in
			// state 2 with no hidden clue yet is only remembered, not set.
			case -16776911: {
				int n = script[i + 1];
				i += 2;
				if (n == 1 && gameState == 2 && hiddenClueId == -1) {
					if (clueState(lookupClue(script[i]), 1) == 0) {
						hiddenClueId = script[i];
					}
					i++;
					break;
				}
				for (int k = 0; k < n; k++) {
					if (clueState(lookupClue(script[i]), 1) == 0) {
						setClueState(script[i], 1);
					}
					i++;
				}
				break;
			}
			default:
				break;
			}
		} while (i < script.length);
		// The non-short-circuit | makes sure hiddenMode is always assigned. searchMode is then
		// true for states 2 and 4, and hiddenMode only for state 2.
		searchMode = (hiddenMode = gameState == 2) | gameState == 4;
		cursorState = -1;
		cursorTarget = -1;
		cursorScrollX = 0;
		cursorScrollY = 0;
		cursorStepX = 1;
		cursorStepY = 1;
		cursorOffsetX = 0;
		cursorOffsetY = 0;
		listStep = 1;
		listPage = 1;
		listScroll = 0;
		initSprite(0, 53, 259, 146, 39, true);
		getRowHeight(1024);
		pointerX = 195;
		pointerY = 149;
		layoutMenu();
		footerHeight = 33;
		// This reads as (cursorState == 0 && pendingCard != -1) || cardAction == 6, so action 6
		// shows the card even when pendingCard is -1.
		if (cursorState == 0 && pendingCard != -1 || cardAction == 6) {
			showCardInfo(pendingCard, isFaceUp);
		}
		pendingCard = -1;
		hasPreview = false;
		hasHint = false;
		hasPlayed = false;
		actionDelay = 0;
		choiceActive = false;
		choiceDone = false;
		cardAction = -1;
		isAnimating = false;
		animTarget = -1;
		lastSelection2 = -1;
		bonusReady = false;
		hintPending = false;
		dragDx = 0;
		dragDy = 0;
		dragTimer = -1;
		firstFrame = true;
		frameReady = false;
		busy = 0;
		loadState();
		saveGameState();
		resetKeys();
		return -100;
	}

	private static void runScriptChunk(int id) {
		int[] data;
		// Ids above 65535 name a whole section. Smaller ids index triples that start at entry 68,
		// so id 2 reads entries 74, 75 and 76.
		if (id > 65535) {
			data = loadIntSection(sectionOf(id), id, null);
		} else {
			// each chunk entry is a triple: resource, offset, length
			int resource = chunkOffsets[68 + id * 3];
			int offset = chunkOffsets[68 + (id * 3 + 1)];
			int length = chunkOffsets[68 + (id * 3 + 2)];
			// The length is in bytes and is read as big-endian ints, 4 bytes each.
			data = new int[length >> 2];
			byte[] bytes = readResource(resource, offset, length, null);
			for (int i = 0; i < length; i += 4) {
				data[i >> 2] = ((bytes[i] & 255) << 24) + ((bytes[i + 1] & 255) << 16) + ((bytes[i + 2] & 255) << 8)
						+ (bytes[i + 3] & 255);
			}
		}
		int[] buf = data;
		int i = 0;
		do {
			switch (buf[i]) {
			case -16777216: {
				i = skipBlock(buf, i);
				break;
			}
			case -16777198: {
				i = parseBlock(buf, i);
				break;
			}
			case -16777016: {
				i = collectSegments(buf, i);
				break;
			}
			case -16776960: {
				i = parseFrameEntries(buf, i);
				break;
			}
			default: {
				break;
			}
			}
		} while (i < buf.length);
	}

	/**
	 * Only the low 16 bits select the target. Choosing the current scene's data id saves the table
	 * and deletes the progress records for this mode and the shared ones.
	 */
	private static void selectHotspot(final int id) {
		enterIdle(true);
		touchedId = id & 65535;
		frameReady = true;
		busy = (0);
		if (touchedId == sceneDataId) {
			saveDataTable();
			switch (gameState) {
			case 2: {
				deleteRecord("nciHid");
				break;
			}
			case 4: {
				deleteRecord("nciInt");
				break;
			}
			case 8: {
				deleteRecord("nciPuz");
				break;
			}
			default: {
				break;
			}
			}
			deleteRecord("nciDia");
			deleteRecord("nciEvi");
			deleteRecord("nciObj");
		}
		// Only ids up to the last scene number are kept, and the byte cast stores their low 8
		// bits. Any later id is stored as 0.
		flags4[3] = touchedId <= lastSceneNo ? (byte) touchedId : (byte) 0;
		saveOptions();
	}

	private static void releaseSceneData() {
		switch (gameState) {
		case 4: {
			chunkTable = null;
			clearRectRange(1000, 1010);
			releaseStringGroup(5);
			break;
		}
		case 7: {
			branchData = null;
			clearRectRange(4000, 4999);
			break;
		}
		case 8: {
			geometry = null;
			kinds = null;
			order = null;
			orientations = null;
			positions = null;
			clearRectRange(5000, 5999);
			break;
		}
		case 2: {
			resetCards();
			flags = null;
			animStates = null;
			cosTable = null;
			entryTable = null;
			enemyData = null;
			tileIds = null;
			mapIds = null;
			animFrames = null;
			frameIds = null;
			hooks = null;
			musicIds = null;
			paletteIds = null;
			entryCount = 0;
			enemyCount = 0;
			animCount = 0;
			frameCount = 0;
			hookCount = 0;
			musicCount = 0;
			paletteCount = 0;
			images[31] = null;
			break;
		}
		default: {
			break;
		}
		}
		clearStrings(textLines);
		textLines = null;
		hotspotIds = null;
		animating2 = false;
		releaseSection(14);
		releaseStringGroup(17);
		// Preloaded sections are released through the same id-to-section map that loaded them.
		if (preloadIds != null) {
			int[] match;
			match = loadIntSection(sectionOf(65543), 65543, null);
			int i = 0;
			while (i < preloadIds.length) {
				if (match[preloadIds[i]] != -1) {
					releaseSection(match[preloadIds[i]]);
				}
				i++;
			}
			preloadIds = null;
		}
		resetCards();
		sceneData = null;
		clearStrings(hintLabels);
		hintLabels = null;
		objectItems = null;
		clearStrings(helpLabels);
		helpLabels = null;
		clearStrings(labels);
		labels = null;
		clearStrings(bodyLines);
		bodyLines = null;
		removeSegments(400, 511);
		removeFrames(100, 199);
	}

	/**
	 * This stays true while the first frame after a load is pending or a scene change is queued.
	 */
	private static boolean isBusy() {
		if (!firstFrame && !frameReady) {
			return false;
		}
		return true;
	}

	/**
	 * busy starts at 0 after a selection and grows by frameDelta from the second call. The first
	 * time it passes 1 after a scene load, that call only clears firstFrame. A later call releases
	 * the scene and loads the touched one.
	 */
	private static void updateInput() {
		if (busy == 0) {
			busy++;
		} else {
			busy += frameDelta;
		}
		if (busy > 1) {
			if (firstFrame) {
				firstFrame = false;
				return;
			}
			frameReady = false;
			releaseSceneData();
			// An id past the last scene number ends the episode, clears storage and switches to
			// mode 5.
			if (touchedId <= lastSceneNo) {
				loadEpisodeScene(touchedId);
			} else {
				lastEpisodeNo = 0;
				resetStorage();
				mode = 5;
				hasTopMarker = true;
			}
		}
	}

	/**
	 * This returns the index of the option marker after skipping skip of them. If there are fewer
	 * options, it returns the index of the end marker.
	 */
	private static int findBranchPart(int skip) {
		int i;
		for (i = branchOptionStart; branchData[i] != -16777209; i++) {
			if (branchData[i] == -16777212) {
				if (skip == 0) {
					return i;
				}
				skip--;
			}
		}
		return i;
	}
}
