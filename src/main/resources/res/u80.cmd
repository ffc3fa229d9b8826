// u80 shortcuts: action command	key code (java.awt.event.KeyEvent VK_)	modifiers (1 SHIFT, 2 CTRL, 8 ALT)
reset	27	0	// ESC: RESET
MON	27	1	// SHIFT+ESC: MON (TK-85, with the RESET button)
Boost	66	2	// CTRL+B
ScreenShot	123	0	// F12: screen shot of the CRT
Menu	122	0	// F11: hide or show the menu bar
FullScreen	10	8	// ALT+ENTER
Scale+=25	107	2	// CTRL+numpad +
Scale-=25	109	2	// CTRL+numpad -
CMT:1+	36	2	// CTRL+HOME: tape #1 past the leader (or gap) it is in, to just before the data that follows
CMT:1-	35	2	// CTRL+END: tape #1 to its end
Typer.#CLP	86	3	// CTRL+SHIFT+V: type the clipboard
