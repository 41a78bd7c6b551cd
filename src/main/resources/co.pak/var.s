8s=0
8say=0
8give=0
8good=0
8bao=0
8long=0
8R1=0
8R2=0
