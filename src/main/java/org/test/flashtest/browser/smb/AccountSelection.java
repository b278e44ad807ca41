/*
 * Tracks which of two SmbFileListView panes has focus. setNeighbors stores both panes, select
 * moves the focused flag from the current pane to the new one, and selectNeighbor maps a side code
 * to one of the stored neighbors.
 */
package org.test.flashtest.browser.smb;

/**
 * 두 탐색기 중 포커스된 탐색기 관리
 * 
 */
public class AccountSelection {

	private SmbFileListView prevAccount;
	private SmbFileListView nextAccount;
	private SmbFileListView currentAccount;
	private boolean changed;

	public AccountSelection() {
	}

	/**
	 * 좌우 측 탐색기 설정
	 */
	public void setNeighbors(SmbFileListView prevAccount, SmbFileListView nextAccount) {
		this.prevAccount = prevAccount;
		this.nextAccount = nextAccount;
	}

	/**
	 * 비활성화
	 */
	private void deactivate(SmbFileListView aPane) {
		aPane.setFocused(false);
	}

	/**
	 * 활성화
	 */
	private void activate(SmbFileListView aPane) {
		aPane.setFocused(true);
	}

	public void setChanged(boolean aBoolean) {
		changed = aBoolean;
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * Focus flags change only when a different pane is chosen, but the changed flag is cleared on
	 * every call, even when the same pane is selected again.
	 */
	public void select(SmbFileListView aPane) {
		if (aPane != currentAccount) {
			if (currentAccount != null) {
				deactivate(currentAccount);
			}

			activate(aPane);
			currentAccount = aPane;
		}
		changed = false;
	}

	/**
	 * 선택을 좌/우 전환
	 */
	public void selectNeighbor(int ui) {
		// Only 1 (previous) and 2 (next) are handled; any other value leaves the selection and the
		// changed flag as they are.
		if (ui == 1) {
			select(prevAccount);
		} else if (ui == 2) {
			select(nextAccount);
		}
	}

	/**
	 * 선택된 탐색기
	 */
	public SmbFileListView getCurrent() {
		return currentAccount;
	}

	/**
	 * ID
	 */
	public int getCurrentId() {
		// Needs select to have run first, because currentAccount starts out null.
		return currentAccount.getSide();
	}

	public SmbFileListView getPrevious() {
		return prevAccount;
	}

	public SmbFileListView getNext() {
		return nextAccount;
	}

}
