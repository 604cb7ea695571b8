000100 01  CUSTOMER-REC.
000200 *   One customer: id, name, status, balance, two orders, join date.
000300     05  CUST-ID              PIC 9(6).
000400     05  CUST-NAME            PIC X(10).
000500     05  CUST-STATUS          PIC X.
000600         88  CUST-ACTIVE      VALUE 'A'.
000700     05  BALANCE              PIC S9(7)V99 COMP-3.
000800     05  ORDERS OCCURS 2 TIMES.
000900         10  ORDER-NO         PIC 9(4).
001000         10  ORDER-AMT        PIC S9(5)V99 COMP-3.
001100     05  JOINED               PIC X(8).
001200     05  JOINED-YMD REDEFINES JOINED.
001300         10  JOINED-YEAR      PIC 9(4).
001400         10  JOINED-MMDD      PIC 9(4).
