; u80 stand-in TK-80 monitor. A small 8080 program written for this project; NOT NEC's monitor.
; Reset shows the address (digits 1-4) and its data (digits 7-8). Hex keys shift into the input
; shown in digits 5-8; ADRS SET makes the input the address, READ INCR/DECR step the address,
; WRITE INCR stores the input's low byte and steps, RUN jumps to the address. STEP/BREAK (RST 7)
; come back here and show the address where the program stopped.
; Keypad: 8255 port A reads the row picked by PC4-6 (low); row 0 keys 0-7, row 1 keys 8-F,
; row 2 RUN, RET, ADRS SET, READ DECR, READ INCR, WRITE INCR, STORE DATA, LOAD DATA (bits 0-7).

PPIA	EQU	0F8H
PPIC	EQU	0FAH
PPICW	EQU	0FBH
LED	EQU	83F8H
ADR	EQU	83ECH
INBUF	EQU	83EEH
STACK	EQU	83E0H

	ORG	0
RESET:	LXI	SP,STACK
	MVI	A,92H		; PA in, PB in, PC out
	OUT	PPICW
	LXI	H,8000H
	SHLD	ADR
	JMP	MAIN

	ORG	38H
BREAK:	POP	H		; where the program stopped
	SHLD	ADR
	LXI	SP,STACK
MAIN:	LXI	H,0
	SHLD	INBUF
	LHLD	ADR
	LXI	D,LED
	MOV	A,H
	CALL	HEX2
	MOV	A,L
	CALL	HEX2
	XRA	A
	STAX	D
	INX	D
	STAX	D
	INX	D
	MOV	A,M
	CALL	HEX2
LOOP:	CALL	KEY
	CPI	10H
	JNC	FUNC
	LHLD	INBUF		; a hex key: input = input * 16 + key
	DAD	H
	DAD	H
	DAD	H
	DAD	H
	ORA	L
	MOV	L,A
	SHLD	INBUF
	LXI	D,LED+4
	MOV	A,H
	CALL	HEX2
	MOV	A,L
	CALL	HEX2
	JMP	LOOP

FUNC:	LHLD	ADR
	CPI	10H
	JZ	RUN
	CPI	12H
	JZ	ASET
	CPI	13H
	JZ	RDEC
	CPI	14H
	JZ	RINC
	CPI	15H
	JNZ	LOOP
	LDA	INBUF		; WRITE INCR
	MOV	M,A
RINC:	INX	H
	JMP	SETA
RDEC:	DCX	H
	JMP	SETA
ASET:	LHLD	INBUF
SETA:	SHLD	ADR
	JMP	MAIN
RUN:	PCHL

; A as two digits at (DE); DE += 2
HEX2:	PUSH	PSW
	RRC
	RRC
	RRC
	RRC
	CALL	HEX1
	POP	PSW
HEX1:	PUSH	H
	LXI	H,SEGS
	ANI	0FH
	ADD	L
	MOV	L,A
	JNC	HEX1A
	INR	H
HEX1A:	MOV	A,M
	STAX	D
	INX	D
	POP	H
	RET

; waits for a key and its release; A = row * 8 + bit
KEY:	CALL	SCAN
	JC	KEY
	PUSH	PSW
KEY1:	CALL	SCAN
	JNC	KEY1
	POP	PSW
	RET

; A = code of a pressed key with carry clear, or carry set when none
SCAN:	MVI	B,0EFH		; PC4 low, PC7 high (LED on)
	MVI	C,0
SCAN1:	MOV	A,B
	OUT	PPIC
	IN	PPIA
	CPI	0FFH
	JNZ	SCAN2
	MOV	A,B
	RLC
	MOV	B,A
	MOV	A,C
	ADI	8
	MOV	C,A
	CPI	24
	JC	SCAN1
	STC
	RET
SCAN2:	RRC
	JNC	SCAN3
	INR	C
	JMP	SCAN2
SCAN3:	MOV	A,C
	RET

SEGS:	DB	3FH,06H,5BH,4FH,66H,6DH,7DH,07H
	DB	7FH,6FH,77H,7CH,39H,5EH,79H,71H

	END
