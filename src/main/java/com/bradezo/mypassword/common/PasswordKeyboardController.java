/*
 * Drives a custom on-screen keyboard that types into one attached EditText in place of the system
 * soft keyboard. The constructor finds the PasswordKeyboardView in the given view, loads the base
 * layout, hides it, and installs a listener that edits the attached field and swaps among base,
 * shifted and special layouts. attach() binds a field, sets it as a password input without
 * suggestions, and wires touch, click and focus so the system keyboard is hidden and this one is
 * shown; losing focus hides it. Key presses do nothing until attach() has been called.
 */
package com.bradezo.mypassword.common;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bradezo.mypassword.R;

public class PasswordKeyboardController {
	public PasswordKeyboardView mKeyboardView = null;
	private EditText editText = null;
	/**
	 * True while the shifted layout is showing; toggled by the shift key and cleared by code -3.
	 */
	private boolean shifted = false;  

	public PasswordKeyboardController(View activity) {
		mKeyboardView = (PasswordKeyboardView) activity
				.findViewById(R.id.keyboardview);
		// Starts on the base layout and stays hidden until an attached field gains focus or is
		// clicked.
		mKeyboardView.setKeyboard(new Keyboard(activity.getContext(),
				R.xml.password_keyboard));
		mKeyboardView.setFocusable(true);
		mKeyboardView.setFocusableInTouchMode(true);
		mKeyboardView.setVisibility(View.GONE);
		mKeyboardView.setPreviewEnabled(false);

		mKeyboardView
				.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
					// The three layouts are built once per listener and reused, so the equals
					// check on shift compares against this exact instance.
					Keyboard specialKeyboard = new Keyboard(
							mKeyboardView.getContext(),
							R.xml.password_keyboard_special);
					Keyboard keyboard = new Keyboard(mKeyboardView.getContext(),
							R.xml.password_keyboard);
					Keyboard shiftKeyboard = new Keyboard(mKeyboardView.getContext(),R.xml.password_keyboard_shift);
					@Override
					public void onKey(int primaryCode, int[] keyCodes) {
						if (PasswordKeyboardController.this.editText != null) {
							if (primaryCode == Keyboard.KEYCODE_DELETE) {
								Editable editable = PasswordKeyboardController.this.editText
										.getText();
								// Delete removes the character just before the cursor and does
								// nothing at position 0; for "abc" with the cursor at 2 it deletes
								// range 1 to 2, leaving "ac".
								int start = PasswordKeyboardController.this.editText
										.getSelectionStart();
								if (start > 0) {
									editable.delete(start - 1, start);
								}
							} else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
								// Mode change shows the special layout without touching the shift
								// flag.
								mKeyboardView.setKeyboard(specialKeyboard);
								mKeyboardView.invalidateAllKeys();
							} else if (primaryCode == -3) 
								{
								// Code -3 returns to the base layout and clears shift, so the next
								// shift press opens the shifted layout.
								if (PasswordKeyboardController.this.shifted) {
									PasswordKeyboardController.this.shifted = !PasswordKeyboardController.this.shifted;
								}
								mKeyboardView.setKeyboard(keyboard);
								mKeyboardView.invalidateAllKeys();
							}else if(primaryCode==Keyboard.KEYCODE_SHIFT){
								// Shift is ignored while the special layout is up; otherwise it
								// flips the flag, shows the shifted or base layout to match, and
								// updates the view's shift state.
								if(!mKeyboardView.getKeyboard().equals(specialKeyboard)){
								PasswordKeyboardController.this.shifted = !PasswordKeyboardController.this.shifted;
								if(PasswordKeyboardController.this.shifted){
									mKeyboardView.setKeyboard(shiftKeyboard);
								}else{
									mKeyboardView.setKeyboard(keyboard);
								}
								mKeyboardView.setShifted(shifted);
								mKeyboardView.invalidateAllKeys();
							}
							}
							else {
								// Every other code is appended as one character at the end of the
								// text, not at the cursor, which is why the touch handler keeps
								// the cursor at the end.
								PasswordKeyboardController.this.editText
										.append(Character
												.toString((char) primaryCode));
							}
						}
					}

					@Override
					public void onPress(int primaryCode) {
					}

					@Override
					public void onRelease(int primaryCode) {
					}

					@Override
					public void onText(CharSequence text) {
					}

					@Override
					public void swipeDown() {
					}

					@Override
					public void swipeLeft() {
					}

					@Override
					public void swipeRight() {
					}

					@Override
					public void swipeUp() {
					}

				});
	}

	public void attach(EditText editText) {
		this.editText = editText;
		// The password variation masks the text, and NO_SUGGESTIONS asks the system not to offer
		// suggestions.
		this.editText.setInputType(InputType.TYPE_CLASS_TEXT | 
		                    InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		this.editText.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				EditText edit = (EditText) view;
				int inputType = edit.getInputType();
				// The type is TYPE_NULL only while the touch is handled, so the EditText handles
				// the touch without opening the system keyboard, then the real type is restored.
				edit.setInputType(InputType.TYPE_NULL);
				edit.onTouchEvent(event);
				edit.setInputType(inputType);
				// The cursor is forced to the end, where onKey appends and deletes.
				edit.setSelection(edit.length());
				return true;
			}
		});
		this.editText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(view.getContext().INPUT_METHOD_SERVICE);
				// A click hides any system keyboard for this window before showing the custom one.
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				showKeyboard();
			}
		});
		this.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean focused) {
				if (focused) {
					InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(view.getContext().INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					showKeyboard();
				} else {
					// Losing focus hides the custom keyboard, so moving to another field closes
					// it.
					hideKeyboard();
				}
			}
		});

		// hide the system soft keyboard
		InputMethodManager imm = (InputMethodManager)this.editText.getContext().getSystemService(
				this.editText.getContext().INPUT_METHOD_SERVICE);
		// Hiding once at attach time covers a system keyboard already open for this window.
		imm.hideSoftInputFromWindow(this.editText.getWindowToken(), 0);
	}

	public boolean isKeyboardVisible() {
		return mKeyboardView.getVisibility() == View.VISIBLE;
	}

	public void hideKeyboard() {
		mKeyboardView.setVisibility(View.GONE);
		// The view is disabled while hidden; showKeyboard enables it again.
		mKeyboardView.setEnabled(false);
	}

	public void showKeyboard() {
		mKeyboardView.setVisibility(View.VISIBLE);
		mKeyboardView.setEnabled(true);
	}
}
