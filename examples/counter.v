// A 4-bit counter: counts up while en is 1 and clears to 0 while clr is 1.
// tc is the carry out of the incrementer (incr4.v, read from this folder);
// zero is 1 while the count is 0.
module counter ( clk, en, clr, q, tc, zero );
input clk, en, clr;
output [3:0] q;
output tc, zero;
wire [3:0] s, d;
wire nclr;
incr4 u0 ( .a({q[3], q[2:1], q[0]}), .ci(en), .s(s), .co(tc) );
GTECH_NOT i0 ( .A(clr), .Z(nclr) );
GTECH_AND2 m0 ( .A(s[0]), .B(nclr), .Z(d[0]) );
GTECH_AND2 m1 ( .A(s[1]), .B(nclr), .Z(d[1]) );
GTECH_AND2 m2 ( .A(s[2]), .B(nclr), .Z(d[2]) );
GTECH_AND2 m3 ( .A(s[3]), .B(nclr), .Z(d[3]) );
GTECH_FD1 f0 ( .D(d[0]), .CP(clk), .Q(q[0]) );
GTECH_FD1 f1 ( .D(d[1]), .CP(clk), .Q(q[1]) );
GTECH_FD1 f2 ( .D(d[2]), .CP(clk), .Q(q[2]) );
GTECH_FD1 f3 ( .D(d[3]), .CP(clk), .Q(q[3]) );
assign zero = ~q[3] & ~q[2] & (~q[1] & ~q[0]);
endmodule
