/*
 * Shared timing constants for the game. FRAME_TIME uses integer division, so at 30 FPS it is 33
 * ms, and 30 frames last 990 ms rather than a full second; any other FPS is truncated the same
 * way.
 */
package jp.lorvavo.nagisa.fourtynineshoujo.common;

/**
 * 時間関係の定数をまとめたクラス
 */
public interface GameTime {
	/**
	 * FPS数です。
	 */
	public static final long FPS = 30;
	
	/**
	 * １フレームの時間です(ミリ秒)
	 */
	public static final long FRAME_TIME = 1000 / FPS;
	
	public static final int OPENING_TEXT_TIME = 20 * 1000;
	public static final int SWAP_LEG_TIME = 330;
	public static final int MAX_DISTANCE_WALK_TIME = 8 * 1000;
	public static final int MAIN_TO_DARK_TIME = 500;
	public static final long MAIN_IDLE_WALK_TO_OTAKU = 250;
	public static final long MAIN_IDLE_HANDSHAKE = 400;
	public static final long MAIN_OTAKU_EXIT = 250;
	public static final int SWAP_EXIT_LEG_TIME = 165;
	public static final int AKIHABARA_OTAKU_EXIT = 400;
	public static final int MAIN_WAIT_SHINKA_TIME = 1000;
	/**
	 * Nineteen spans (300, 200, 150, 90, then fifteen of 70) add up to 1790, ten below
	 * MAIN_SHINKA_TIME.
	 */
	public static final int[] MAIN_SHINKA_IMAGE_SWAP_SPAN = new int[]{
		300, 
		200, 
		150 , 
		90, 
		70, 
		70, 
		70, 
		70, 
		70, 
		70, 
		70, 
		70, 
		70, 
		70, 
		70, 
		70, 
		70, 
		70, 
		70};
	public static final int MAIN_SHINKA_TIME = 1800;
	public static final int MONEY_TIME_UNIT = 80;
	public static final int SWAP_KUSSHIN_TIME = 132;
	public static final int NEXT_KUSSHIN_ADD_TIME = 120;
	public static final int NEXT_KUSSHIN_MIN_TIME = 3000;
	public static final int ADD_OTAKU_INTERVAL = 9000;
}
