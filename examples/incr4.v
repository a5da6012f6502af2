// A 4-bit incrementer: s = a + ci, co the carry out.
module incr4 ( a, ci, s, co );
input [3:0] a;
input ci;
output [3:0] s;
output co;
wire c1, c2, c3;
GTECH_XOR2 x0 ( .A(a[0]), .B(ci), .Z(s[0]) );
GTECH_AND2 n0 ( .A(a[0]), .B(ci), .Z(c1) );
GTECH_XOR2 x1 ( .A(a[1]), .B(c1), .Z(s[1]) );
GTECH_AND2 n1 ( .A(a[1]), .B(c1), .Z(c2) );
GTECH_XOR2 x2 ( .A(a[2]), .B(c2), .Z(s[2]) );
GTECH_AND2 n2 ( .A(a[2]), .B(c2), .Z(c3) );
GTECH_XOR2 x3 ( .A(a[3]), .B(c3), .Z(s[3]) );
GTECH_AND2 n3 ( .A(a[3]), .B(c3), .Z(co) );
endmodule
