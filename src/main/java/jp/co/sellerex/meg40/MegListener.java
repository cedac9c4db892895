/*
 * Callbacks a Meg makes for connection changes and for packets decoded from the device, such as
 * status, keys, direction, acceleration and graphics events.
 */
package jp.co.sellerex.meg40;

public interface MegListener {
	void onMegConnected();

	void onMegConnectionFailed();

	void onMegDisconnected();

	void onMegSleep();

	void onMegStatusChanged(MegStatus status);

	void onMegVoltageLow();

	void onMegKeyPush(int cross, int aster);

	void onMegDirectionChanged(int no, int deg);

	void onMegAccelChanged(short x, short y, short z);

	void onMegGraphicsCommandStart(int bg);

	void onMegGraphicsCommandEnd(int bg);

	void onMegSetContext(int cr);

	void onMegDeleteImage(int bi);
}
