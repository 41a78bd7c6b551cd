9good=1,joined
1丁满,凌老师，带上我一起去吧！
d1,true
N1,1,true
8good=1
;
joined:
1丁满,老师，我们走吧。
