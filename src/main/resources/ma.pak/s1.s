H村子
8R1=0
3/m1.m,/t1.i
ffalse,0,0
e1,4
04,3
9s=2
03,6
a
9s!2 && good=1
<1,d_l,5,3,true,true,/c1.s,丁满
a
9s=2 && good=1
<1,d_l,4,6,true,true,/c1.s,丁满
a
<3,d_l,7,1,false,false,/n1.s,老师
<3,d_l,7,4,false,false,/n2.s,村长
<3,d_r,2,1,false,false,/n3.s,店主
9good=0
<1,d_l,5,6,false,false,/c1.s,丁满
a
9say=0
1凌冰,暑假郊游来到这个小村子，先四处问问吧。
4左软键打开菜单，5键对话,1500,false
8say=1
a
I
