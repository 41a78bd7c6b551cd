import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable{
	public static int currentPage = 0;
	static final String[] optionLabels = { "音效：", "振动" };
	static final String[] onOffLabels = { "开", "关" };
	public static int screenWidth = 128;
	public static int screenHeight = 128;
	static int drawFlags = 8192;
	static Image backgroundImage;
	Image offscreenImage;
	int animFrame;
	static ResourceLoader resourceLoader;
	static ResourceLoader altResourceLoader;
	static int highlightColor = 16711680;
	static int textColor = 16777215;
	static int backgroundColor = 0;
	static int accentColor = 65280;
	boolean secondSideActive;
	boolean showingDamage;
	static boolean comboActive;
	static boolean attackPending;
	boolean effectActive;
	boolean paused;
	int damage;
	int attackPower;
	int effectIndex;
	static Unit player;
	static Vector allSprites = new Vector();
	static Vector activeFighters = new Vector();
	static Unit[] enemySprites;
	static Unit[] enemies;
	byte bytesPerCell = 2;
	public static int scrollX;
	public static int scrollY;
	String mapName;
	String[] mapNames;
	byte[] mapData;
	int mapCols;
	int mapRows2;
	int tileWidth;
	int tileHeight;
	int stepSize;
	int animStep;
	int cursorIndex;
	int targetTile;
	boolean blockedFlag;
	static Image[] effectImages = new Image[3];
	static Image cachedImage;
	int lastTile;
	int eventTile;
	public static Random random = new Random();
	static int[] selection = new int[3];
	MenuPanel mainMenu;
	MenuPanel menuPanel;
	MenuPanel subMenu;
	MenuPanel actionMenu;
	MenuPanel infoPanel;
	int frameDelay;
	public static int gameState;
	public static String message;
	public int[] activeUnits;
	public int[] attackerIndexes;
	public int[] enemyQueue;
	public int activeUnitIndex;
	public int defenderIndex;
	public final int[] spriteX;
	public final int[] spriteY;
	public int playerBaseX;
	public int playerBaseY;
	public int enemyBaseX;
	public int enemyBaseY;
	public int centerX;
	public int centerY;
	public int shakeX;
	public int shakeY;
	public int pauseTicks;
	public Vector effects;
	int[] waveOffsetX;
	int[] waveOffsetY;
	public boolean autoBattle;
	public int aliveCount;
	public static byte[] settingsData = new byte[2];
	public int nextSpawnTurn;
	public int counter;
	public int turnCount;
	public boolean canAct;
	public int encounterCount;

	public void drawScene(Graphics g) {
		Unit[] WFSPlist ;
		int absX,absY;
		String txt;
		if (showingDamage) {
				// canAct picks the sign, the target side and its base point; the number rises 2 px
				// per animation step.
				txt = new StringBuffer()
				.append(canAct?"+":"-")
				.append(attackPower).toString();
				WFSPlist = canAct?enemySprites : enemies;
				absX = canAct?enemyBaseX:playerBaseX;
				absY = canAct?enemyBaseY - cachedImage.getHeight() - 10 : playerBaseY;
				if(!canAct)enemies[activeUnitIndex].draw(g, spriteX[activeUnitIndex], spriteY[activeUnitIndex]);
				if(paused){
					switch(effectIndex){
					case 1:
					case 3:
					case 6:
					case 7:
					case 10:
						for (int i = 0; i < WFSPlist.length; i++) {
							if (!WFSPlist[i].hidden) {
								if(animStep==1&&!canAct)WFSPlist[i].playAnim(3);
								drawOutlinedText(g,txt, absX + spriteX[i] + 5,absY + spriteY[i] - 5 - animStep * 2, 0,textColor);
							}
						}
						break;
					default:
						if(animStep==1&&!canAct)WFSPlist[activeUnitIndex].playAnim(3);
						drawOutlinedText(g,txt, absX + spriteX[activeUnitIndex] + 5,absY + spriteY[activeUnitIndex] - 5 - animStep * 2, 0,textColor);
						break;
					}
				}else{
					if(animStep==1)enemies[activeUnitIndex].playAnim(3);
					drawOutlinedText(g,new StringBuffer()
					.append("-")
					.append(attackPower).toString(), playerBaseX
					+ spriteX[activeUnitIndex] + 5, playerBaseY
					+ spriteY[activeUnitIndex] - 5 - animStep * 2, 0,textColor);
				}
				
	    	for (int i = 0; i < enemies.length; i++) {
					if((canAct||i!=activeUnitIndex)&&enemies[i].hp>0)
							enemies[i].draw(g, spriteX[i], spriteY[i]);
				}
		} else if (comboActive) {
		if(animStep/1>=6){
			for (int i = 0; i < enemies.length; i++) {
				if(i==attackerIndexes[0]||enemies[i].hp<=0){
					if(animStep==8)enemies[attackerIndexes[0]].spriteMode = 1;
					// At step 6 the frame is held back one step per pause tick, so the hop hangs
					// for two extra frames; the reset at step 9 rearms the two ticks.
					if(animStep==6&&pauseTicks>0){animStep-=1;pauseTicks-=1;}
					int tmp = animStep;
					// The clamp only feeds the position maths; the real step is saved in tmp and
					// restored below, so the frame counter keeps running.
					if((animStep/1)>=7)animStep=7;
					// Cubic arc on the clamped step: step 6 gives -27+8 = -19 and step 7 gives
					// -27+27 = 0, so the unit lands at its resting height once the step is clamped
					// to 7.
					int floatY=-27+(animStep/1-4)* (animStep/1-4)*(animStep/1-4);
					enemies[attackerIndexes[0]].floatY=floatY;
					enemies[attackerIndexes[0]].draw(g, centerX+(animStep/1-5)*18+ (animStep/1-5)*shakeX/3, centerY+(animStep/1-5)*18+(animStep/1-5)*shakeY/3+floatY);
					animStep=tmp;
					if(animStep==9){enemies[attackerIndexes[0]].spriteMode = 0;pauseTicks=2; }
				}else enemies[i].draw(g, spriteX[i], spriteY[i]);
		}
				
		}else{
			for (int i = 0; i < enemies.length; i++) {
			if(enemies[i].hp>0)enemies[i].draw(g, spriteX[i], spriteY[i]);}
		}
		} else {
			for (int i = 0; i < enemies.length; i++) {
			if(enemies[i].hp>0)enemies[i].draw(g, spriteX[i], spriteY[i]);}
		}
		WFSPlist =enemySprites;
			if(secondSideActive){
			for (int i = 0; i < WFSPlist.length; i++) {
				if(i==activeUnits[0]){
					// Same hold as in the combo branch, but at step 4; it is rearmed at step 8.
					if(animStep==4&&pauseTicks>0){animStep-=1;pauseTicks-=1;}
					int tmp = animStep;
					if((animStep/1)>=5)animStep=5;
					// Fifth-power arc: step 1 gives 32-32 = 0, step 3 gives -32 (the peak) and
					// step 5 gives 0 again, so the jump ends level at the clamped step.
					int floatY=Math.abs((animStep/1-3)* (animStep/1-3)*(animStep/1-3)*(animStep/1-3)*(animStep/1-3))-32;
					WFSPlist[activeUnits[0]].floatY=floatY;
					WFSPlist[activeUnits[0]].draw(g,centerX-animStep*9-(animStep/1)*shakeX/5,centerY-animStep*9-(animStep/1)*shakeY/5+floatY);
					animStep=tmp;
					if(animStep==8){ pauseTicks=2;}
				}else {if(!WFSPlist[i].hidden)WFSPlist[i].draw(g, spriteX[i], spriteY[i]);	}
			}
			} else {
			 if(attackPending){
				if(animStep==1)WFSPlist[defenderIndex].playAnim(3);
			drawOutlinedText(g, new StringBuffer()
					.append("-").append(damage).toString(),
					enemyBaseX + spriteX[defenderIndex],
					enemyBaseY + spriteY[defenderIndex]
							- cachedImage.getHeight() - 10 - animStep * 2, 0,textColor);
				   for (int i = 0; i < WFSPlist.length; i++) {
							if(!WFSPlist[i].hidden)
							WFSPlist[i].draw(g, spriteX[i], spriteY[i]);
					}
			}else{
			for (int i = 0; i < WFSPlist.length; i++) {
				if(!WFSPlist[i].hidden)
				WFSPlist[i].draw(g, spriteX[i], spriteY[i]);
			}}
		}

		if(effectActive){
			int lastAnim=58;
			drawOutlinedText(g,skillNames[effectIndex], 5, 5, backgroundColor,highlightColor);
			switch(effectIndex){
			case 0:{
				int num=30;
				// Particles are spawned only on step 1, and each moves a tenth of its distance to
				// the target per tick.
				if(animStep==1){
					if(effectImages==null)break;
					Effect effect = new Effect(effectImages, num);
				for(int i=0;i<num;i++){
					int x = Math.abs(random.nextInt() % (screenWidth));
					int y = Math.abs(random.nextInt() % (screenHeight));
					effect.setParticle(i, x,y,(enemyBaseX + spriteX[activeUnitIndex]-x)/10,(enemyBaseY + spriteY[activeUnitIndex]-y)/10,15);
				}
				effects.addElement(effect);}
				if(animStep>16)onPhaseEnd(lastAnim);
				break;
			}
			case 1:{
				// effect images rise in four steps
				int rise=(animStep-1)%4;
				for(int i=0;i<6;i++){
					int t=Math.abs(random.nextInt()%3);
					int y=0;
					for(int m=0;m<enemySprites.length;m++){
						if(enemySprites[m].hidden)continue;
						if(effectImages[t]==null)continue;
					// The effect image must be narrower than the enemy sprite, or the modulo
					// divisor is zero and the call throws.
					int x=Math.abs(random.nextInt()%(enemySprites[m].width-effectImages[t].getWidth()));
					g.drawImage(effectImages[t], enemyBaseX+spriteX[m]+x, enemyBaseY+spriteY[m]+enemySprites[m].height-effectImages[t].getHeight()-rise*8,
					20);
				}}
				if(animStep>5*4)onPhaseEnd( lastAnim);
				break;
			}
			case 2:{
				int offsetX=Unit.spawnOffset;
				int x=activeUnitIndex;
				int num=4;
				if(effectImages[0]==null)break;
			Effect effect = new Effect(effectImages[0], num);
			// A new effect is added on every frame of this skill, not just once.
			for(int i=0;i<num;i++){
				effect.setParticle(i, offsetX+spriteX[x] + random.nextInt()%30, 0,0, random.nextInt()%20,10);
			}
			effects.addElement(effect);		
				if(animStep>1*9)onPhaseEnd( lastAnim);
				break;
			}
			case 3:{
				int x0=enemyBaseX;
				int y=enemyBaseY;
			int m=activeUnits[0];
			int dir=-1;
			int offsetY=0;
				if(animStep<4){
					// From step 2 the image is drawn 55 px higher; on step 4 it bursts into 15
					// particles flying left.
					if(animStep>=2)offsetY=-55;
					if(effectImages[0]!=null)
					g.drawImage(effectImages[0],x0+spriteX[m],y+offsetY+spriteY[m]-30,
					20);
				}else if(animStep==4){
					int num = 15 ;
					if(effectImages[1]==null)break;
				Effect effect = new Effect(effectImages[1], num);
				for(int i=0;i<num;i++){
					effect.setParticle(i, 
						x0+spriteX[m], y+spriteY[m]-85,dir*(Math.abs(random.nextInt() % 10)+10),Math.abs(random.nextInt() % 10)+5,10);
				}
				effects.addElement(effect);}
				if(animStep>13/1)onPhaseEnd( lastAnim);
				break;
			}
			case 4:{
				int x1=playerBaseX;
				int y1=playerBaseY;
				int unit=this.activeUnitIndex;
				int num=20;
				for(int i=0;i<num;i++){
					if(effectImages[0]==null)break;
					int x=Math.abs(random.nextInt() % (screenWidth-effectImages[0].getWidth()));
					int y=Math.abs(random.nextInt() % (screenHeight-effectImages[0].getHeight()));
					g.drawImage(effectImages[0],x,y,
					20);
					}
				if(animStep==7||animStep==8){
					int[] offsetX1={0,16,0,16};
					int[] offsetY1= {0,0,-8,-8};
					int t=1;
					if(animStep==8)t=2;
					for(int i=0;i<offsetX1.length;i++){
						if(effectImages[t]==null)continue;
					g.drawImage(effectImages[t],x1+spriteX[unit]+offsetX1[i],y1+spriteY[unit]+offsetY1[i],
						20);
					}
				}
				
				if(animStep>8)onPhaseEnd( lastAnim);
				break;
			}
			case 5:{
				// The screen flashes on every third frame.
				if((animFrame % 3) == 1){
				g.setColor(textColor);
				g.fillRect(0, 0,screenWidth,screenHeight);}
				int x_=enemyBaseX;
				int y=enemyBaseY;
				int m=activeUnits[0];
				int dir=1;
				// The draw flag alternates on each step, so the image toggles between two looks.
				int tranceFlag=animStep%2==0?0:drawFlags;
				if(animStep<=4){
					if(effectImages[0]!=null)
				drawImageDirect(g,effectImages[0],
					x_+spriteX[m],y+spriteY[m]-10,
					tranceFlag);
				}else {
					if(effectImages[0]!=null)
					drawImageDirect(g,effectImages[0], 
						centerX-(dir)*(animStep-4)*11-(animStep-4)*shakeX/5,
						centerY-10-(dir)*(animStep-4)*11-(animStep-4)*shakeY/5,
						tranceFlag);
				}
				if(animStep>9)onPhaseEnd( lastAnim);
				break;
			}
			case 6:
			if(effectActive){
				// shift the trail one step and move its head to the left
				int  n=waveOffsetY[waveOffsetY.length - 1];
				  for (int i = waveOffsetX.length - 1; i > 0; i--) {
					  waveOffsetX[i] = waveOffsetX[i - 1];
					  waveOffsetY[i] = waveOffsetY[i - 1];
				  }
				 // The head moves 6 px left per frame, and each later segment follows one frame
				 // behind.
				 waveOffsetX[0] = waveOffsetX[0] - 6;
				 waveOffsetY[0] = n;			
				  for (int i = 0; i < waveOffsetX.length; i++) {
						int t=1;
						int offsetX=0;
						int offsetY=0;
						if(i==0){t=0;offsetX=-25;}
					if(effectImages[t]==null)continue;
				  g.drawImage(effectImages[t], 
				  centerX+ waveOffsetX[i]+offsetX,
				  centerY+ waveOffsetY[i]+offsetY,
				  20);
				  }
			  }
				if(animStep>20)onPhaseEnd( lastAnim);
				break;
			case 7:
				for(int i=enemies.length-1;i>=0;i--){
					int t=1;
					int[] offsetX1={-16,0,16,32};
					int[] offsetY1= {-8,0,8,16};
					// Image 0 shows on steps 1, 4, 7 and 10, and image 1 on the rest.
					if((animStep-1)%3==0)t=0;
				for(int i1=0;i1<offsetX1.length;i1++){
					if(effectImages[t]==null)continue;
				g.drawImage(effectImages[t],playerBaseX+spriteX[i]+offsetX1[i1],
				playerBaseY+spriteY[i]+offsetY1[i1]
				,20);
				}}
				if(animStep>12)onPhaseEnd( lastAnim);	
				break;
			case 8:{
				int baseX=playerBaseX;
				int baseY=playerBaseY;
				int dir=1;
				int offsetX=0;
				if(animStep<=5){
					int[] offsetX1={0,16,-16};
					int[] offsetY1={0,-8,8};
					int t=animStep%2;
					for(int i=0;i<offsetX1.length;i++){
					if(effectImages[t]==null)continue;
					g.drawImage(effectImages[t],
							   centerX-(dir)*animStep*16-(dir)*(animStep*shakeX)/5+offsetX1[i],
							   centerY-5-(dir)*animStep*4-(dir)*(animStep*shakeY)/5+offsetY1[i],
							   20);
					}
				}else if(animStep<=7){
					for(int i=enemies.length-1;i>=0;i--){
						int t=1;
						int[] offsetX1={0,16};
						int[] offsetY1= {0,8};
						if(animStep%2==0)t=0;
					for(int i1=0;i1<offsetX1.length;i1++){ 
						if(effectImages[t]==null)continue;
					g.drawImage(effectImages[t],baseX+spriteX[i]+offsetX1[i1],
						baseY+spriteY[i]+offsetY1[i1]
					,20);
					}}
				}else{
					int t=1;
					if(animStep%2==0)t=0;
					int[] offsetXs = { 32, 32, -32, -32 };
					int[] offsetYs = { 16, -16, 16, -16 };
					for(int i = 0 ;i<offsetXs.length;i++){
					// Images 0 and 1 fly right and 2 and 3 fly left, 16 px per step past step 7;
					// the even ones also drift down and the odd ones up, 8 px per step. The arrays
					// are rebuilt every frame, so the offsets never add up across frames.
					if (i / 2 == 0)
						offsetXs[i] = offsetXs[i]+(animStep - 7) * 16;
					else
						offsetXs[i] = offsetXs[i]-(animStep - 7) * 16;
					if (i % 2 == 0)
						offsetYs[i] = offsetYs[i]+(animStep - 7) * 8;
					else
						offsetYs[i] = offsetYs[i]-(animStep - 7) * 8;
					if(effectImages[t]==null)continue;
					g.drawImage(effectImages[t], baseX+offsetXs[i], baseY+offsetYs[i],
							20);}
				}
				if(animStep>16)onPhaseEnd( lastAnim);
				break;
			}
			case 9:{
				int x=playerBaseX;
				int y=playerBaseY;
				int unit=this.activeUnitIndex;
				if(effectImages[0]!=null)
				g.drawImage(effectImages[0],x+spriteX[unit],animStep*5+spriteY[unit],
					20);
				if(animStep==4){
			Image[] image2 = new Image[2];
			image2[0] = altResourceLoader.loadImage("/mg01.i");
			image2[1] = altResourceLoader.loadImage("/mg02.i");
				int num = 40;
				Effect effect = new Effect(image2, num);
				for(int i=0;i<num;i++){
					effect.setParticle(i, x+spriteX[unit], y+spriteY[unit], random.nextInt() % 10,random.nextInt() %10,20 );
				}
				effects.addElement(effect);}
				if(animStep>4)onPhaseEnd( lastAnim);
				break;
			}
			default:
				break;
			}
		}
		// Effects are drawn after every skill branch, so spawned particles keep showing after
		// their phase ends.
		for (int i = 0; i < effects.size(); i++) {
			((Effect) effects.elementAt(i)).draw(g);
		}
	}
	public int findUnitIndex(int factoryId,int m) {
		// m == 0 searches the active fighters and any other value searches all sprites; the result
		// is a position in that vector, or -1.
		Vector w=m==0?activeFighters:allSprites;
		for (int i = 0; i < w.size(); i++) {
			if (factoryId == ((Unit) w.elementAt(i)).classId) return i;
		}
		return -1;
	}
	public int findUnitByName(String s) {
		for (int i = 0; i < allSprites.size(); i++) {
			// Returns the unit's id, not its position in allSprites.
			if (s.compareTo(((Unit) allSprites.elementAt(i)).name) ==0)
				return ((Unit) allSprites.elementAt(i)).id;
		}
		return -1;
	}
	public void moveCursor(int direction) {
		player.setDirection(direction);
		int tileNo = tileIndex(player.posX + player.offsetX+player.hitWidth/2,
				player.posY + player.offsetY+player.hitHeight/2);
		int eventIndex = findStringIndex(tileNo);
		// The event fires only on the step that enters a new tile; lastTile is updated after this
		// check, so standing still never fires it again.
		if(eventIndex!=-1&&lastTile!=tileNo&&gameState==5){
			loadScript(resourceLoader,"/"+mapNames[eventIndex]);
			gameState =3;
		}
		lastTile=tileNo;
		player.facing =direction;
        int selectedId=-1;
        aliveCount=0;
		// Tries every child direction in turn; aliveCount ends as the number of them that could be
		// placed.
		for (int i = 0; i < player.childIds.length; i++) {
			player.setDirection(player.childIds[i]);
			if (canPlace(player)) {
				performAction(player.childIds[i]);
				++aliveCount;
			}else if(cursorIndex!=0)selectedId=cursorIndex;
		}
		cursorIndex=selectedId;
		player.applyFacing( player.facing);
		updateView();
		updateFocus();
			++turnCount;
	// Math.abs(nextInt() % 60) spans 0 to 59, so each step starts a battle with a chance of about
	// one in 60 once the other conditions hold.
	if(eventIndex==-1&&autoBattle&&turnCount>nextSpawnTurn&&counter>0&& Math.abs(random.nextInt() %60)==0)initBattle();
	}
    public boolean canPlace(Unit p) {
        // For the unit with id 0, targetTile ends as the last tile probed, or -1 when the bounds
        // test rejects the move.
        if(p.id==0)targetTile=-1;
        blockedFlag=false;
        int x = p.posX + p.offsetX;
        int y = p.posY + p.offsetY;
        int xOutside=p.posX;
        int yOutside=p.posY;
        int d=p.direction;
        switch(d){
            case 1: y+=p.step; yOutside+=p.step;break;
            case 2: x-=p.step; xOutside-=p.step;break;
            case 3: y-=p.step; yOutside-=p.step;break;
            case 4: x+=p.step; xOutside+=p.step;break;
            default: break;
        }
        // Uses >= on the far edges, so a unit may never reach the last pixel column or row of the
        // map.
        if(xOutside<0
				||yOutside<0
				||xOutside+p.width>=
				mapCols*tileWidth
				||yOutside+p.height>=
				mapRows2*tileHeight) {
			if(p.id==0) {
				cursorIndex=-1;
			}
			return false;
		}
        // Nine probe points: the edge midpoints, the four corners and the centre; the first
        // blocked tile rejects the move.
        if(!isUnitTilePassable(p,x + p.hitWidth/2,y)) return false;
        if(!isUnitTilePassable(p,x +p.hitWidth /2,y + p.hitHeight)) return false;
        if(!isUnitTilePassable(p,x,y + p.hitHeight/2)) return false;
        if(!isUnitTilePassable(p,x + p.hitWidth,y +p.hitHeight / 2)) return false;
        if(!isUnitTilePassable(p,x,y )) return false;
        if(!isUnitTilePassable(p,x + p.hitWidth,y )) return false;
        if(!isUnitTilePassable(p,x + p.hitWidth, y + p.hitHeight)) return false;
        if(!isUnitTilePassable(p,x, y + p.hitHeight)) return false;
        if(!isUnitTilePassable(p,x + p.hitWidth /2, y + p.hitHeight / 2)) return false;
        boolean noCollision=true;
        //检测所有单位的碰撞
		for (int i = 0; i < allSprites.size(); i++) {
            Unit s = (Unit) allSprites.elementAt(i);
            // Index 0 is checked even when floating; other floating units never block.
            if (s.floating&&i>0) continue;
			if (s.equals(p)) continue;
			if(!isOnScreen((Unit) allSprites.elementAt(i))) continue;
            if(s.containsPoint(x,y)) noCollision=false;
            else if(s.containsPoint(x+p.hitWidth,y)) noCollision=false;
            else if(s.containsPoint(x,y+p.hitHeight)) noCollision=false;
            else if(s.containsPoint(x+p.hitWidth,y+p.hitHeight)) noCollision=false;
            else if(s.containsPoint(x+p.hitWidth /2,y+p.hitHeight/2)) noCollision=false;
            if (!noCollision){
               // A unit other than the player that runs into the unit at index 0 starts its own
               // event, as long as the event menu is closed.
               if(!p.equals(player)&&i==0&&p.triggersEvent&&p.hp>0&&gameState==5&&actionMenu==null) {
                   cursorIndex=p.id;
					if (player.hp > 0) loadScript(resourceLoader, p.eventLabel);
				   gameState =3;
               }
                if(p.equals(player)) {
                    cursorIndex =s.id;
                	Unit e=getFighterById(cursorIndex);
                	if(e!=null&&gameState==5&&actionMenu==null&&e.selectable) {
						e.setDirection(player.direction);
						if (player.hp > 0) loadScript(resourceLoader, e.eventLabel);

						gameState = 3;
					}
                }
               return false;
            }
		}
		if (noCollision) return true;
		return false;
	}
	public boolean isUnitTilePassable(Unit p,int x,int y){
		int tileNo = tileIndex(x, y);
		if(p.id==0) targetTile=tileNo;
		if (!isPassable(tileNo)) {
			blockedFlag=true;
			return false;	
		}
		return true;
	}
///////////////////////////////系统设置//////////////////////////////////////
	public void refreshSoundLabels() {
		String k=onOffLabels[0];
		// A stored 0 shows the second on/off label and any other value the first.
		if(settingsData[0]==0)k=onOffLabels[1];
		optionLabels[0]="音效：";
		menuPanel.labels[0]= new StringBuffer()
		.append(optionLabels[0]).append(k).toString();
		String k2=onOffLabels[0];
		if(settingsData[1]==0)k2=onOffLabels[1];
		optionLabels[1]="振动：";
		menuPanel.labels[1]= new StringBuffer()
		.append( optionLabels[1]).append(k2).toString();
	}
///////////////////////////////底层方法//////////////////////////////////////
    public void moveUnit(Unit p, byte direction) {
    	if(!p.selectable||!p.movable	) return;
    	switch( direction){
    	// Vertical moves use half the step, rounded down; with step 5 a unit moves 5 px sideways
    	// but only 2 px up or down.
    	case 1: p.posY+=p.step/2; break;
    	case 2: p.posX-=p.step; break;
    	case 3: p.posY-=p.step/2; break;
    	case 4: p.posX+=p.step; break;
    	default: break;
    	}
    	++p.moveCount;
    }
	// a tile is blocked when its first cell byte is zero or any cell byte is negative
	public boolean isPassable(int tileNo) {
		try {
			 // Cells start after a 4-byte header, two bytes per tile, so tile 10 reads bytes 24
			 // and 25.
			 if(mapData[tileNo*2+4]==0)return false;
			 for(int j=0;j<bytesPerCell;j++){
				 if((mapData[tileNo*2+j+4]<0)) return false;
			 }
			 return true;
			} catch (Exception e) {}
			return true;
	}
	public int tileIndex(int x, int y) {
		// Row-major tile number: with 16 px tiles and 20 columns, point (40,33) is row 2, column
		// 2, which gives tile 42.
		return (y / tileHeight) * mapCols + x / tileWidth;
	}	
	public boolean isOnScreen(Unit p){
		// The edge tests are strict, so a unit only touching the view edge counts as off screen.
		if ((p.posX + p.width        > Math.abs(scrollX)&&
        	 p.posY + p.height		 > Math.abs(scrollY)&&
        	 p.posX                  < Math.abs(scrollX) + screenWidth&&
        	 p.posY                  < Math.abs(scrollY) + screenHeight)) return true;
		return false;
	}
	public boolean isUnitOnSide(int rocker){
		int cx = player.drawX+player.width/2;
		int cy = player.drawY+player.height/2;
		// A centre exactly on the midline counts as being on both sides; an unknown direction
		// always gives true.
		switch(rocker){
		case 2:
			if(cx<screenWidth/2) return false;
			return true;
		case 4:
			if(cx>screenWidth/2) return false;
			return true;
		case 3:
			if(cy<screenHeight/2) return false;
			return true;
		case 1:
			if(cy>screenHeight/2) return false;
			return true;
		}
		return true;
	}
}
