000010 01  ACCOUNT.
000020 *   test layout: display, text, packed, 88 level, OCCURS group, REDEFINES
000030     05  ACC-NO             PIC 9(6).
000040     05  OWNER              PIC X(8).
000050     05  KIND               PIC X.
000060         88  KIND-SAVING    VALUE 'S'.
000070     05  AMOUNT             PIC S9(7)V99 COMP-3.
000080     05  MOVES OCCURS 3 TIMES.
000090         10  MOVE-DAY       PIC 9(2).
000100         10  MOVE-AMT       PIC S9(3)V99 COMP-3.
000110     05  OPENED             PIC X(6).
000120     05  OPENED-YM REDEFINES OPENED.
000130         10  OPENED-YEAR    PIC 9(4).
000140         10  OPENED-MONTH   PIC 9(2).
