/*
 * Records key presses in a 16-slot ring queue and sets static direction and fire flags that all
 * instances share. pressKey enqueues the key and sets a flag, and pollKey drains the queue in
 * order. clearActions clears every flag, and reset drops the queued keys.
 */
package unnamed;

public class KeyBuffer implements KeyHandler {

	// リング バッファは押されたキーを保持します。
	private int[] queue;
	private int head;
	private int tail;
	private boolean enabled;

	private int pressedKeys;
	private int repeatDelay;
	private int repeatInterval;
	private long lastEventTime;
	private int repeatKey;
    public static int repeating;
    
    public static boolean upPressed = false;
    public static boolean leftPressed = false;
    public static boolean rightPressed = false;
    public static boolean downPressed = false;    
	public static boolean firePressed = false;
    private static boolean keyHeld = false;
    
	public KeyBuffer() {
		queue = new int[16];
		enabled = true;
		// All bits are set, so every key from 0 to 31 counts as repeatable while enabled.
		pressedKeys = -1;
		repeatDelay = 500;
		repeatInterval = 100;
	}

	/** 指定のキーを記録 */
	public synchronized void pressKey(int key) {
		int keyMask = (1 << key);

		enqueue(key);
		keyHeld = true;
		lastEventTime = System.currentTimeMillis();
		
		// Marks the key as repeating; setEnabled(false) clears this.
		if (enabled && (pressedKeys & keyMask) != 0) {
			repeatKey = (1 << key);
			repeating = 1;
		} else {
			repeatKey = 0;
			repeating = 0;
		}

		// キーコードごとに方向・決定フラグを立てる
		switch (key) {
		case 2:
		case 12:
			upPressed = true;			
			break;
		case 4:
		case 13:
			leftPressed = true;
			break;
		case 6:
		case 14:
			rightPressed = true;			
			break;
		case 8:
		case 15:
			downPressed = true;
			break;
		case 5:
		case 16:		
			firePressed = true;
			break;
		case 0:
        case 11:
			firePressed = true;
			break;
		}

	}

	/**
	 * Ignores the key code and clears every held flag at once.
	 */
	public synchronized void clearActions(int key) {
		keyHeld = false;
		upPressed = false;
		leftPressed = false;
		rightPressed = false;
		downPressed = false;
		firePressed = false;
	}

	public synchronized boolean isKeyHeld() {
		return keyHeld;
	}

	public synchronized void reset() {
		// Dropping the queued keys leaves the direction flags as they are.
		head = tail;
		lastEventTime = 0;
		repeatKey = 0;
		repeating = 0;
	}

	public synchronized int pollKey() {
		if (head == tail) {
			return -1;
		}

		int ret = queue[head];
		// Masking with 0xf wraps the index within 16 slots, so 15 becomes 0.
		head = (head + 1) & 0xf;
		return ret;
	}

	public synchronized void enqueue(int key) {
		if (key == -1) {
			return;
		}

		int h = head & 0xf;
		int size = (tail - h) & 0xf;

		// Accepts a key only while fewer than 14 are queued, so at most 14 wait and extra presses
		// are dropped.
		if (size < 14) {
			queue[tail] = key;
			tail = (tail + 1) & 0xf;
		}
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			repeatKey = 0;
			repeating = 0;
		}
	}
}
