import com.nokia.mid.ui.DirectUtils;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
	/** 召唤状态的标志 */
	public static boolean summonActive = false;
	public String[] memberNames;
	int helpIndex = 100;
	static int[] flags = new int[flagCount];
	public static int globalCounter = 0;
	/** 装备栏各格的坐标 */
	static int[] equipSlotX = {76, 57, 38, 78, 62};
	static int[] equipSlotY = {2, 22, 49, 36, 68};
	static final String[] settingLabels = {"\u97f3\u6548\uff1a", "\u632f\u52a8"};
	/** 当前游戏状态 */
	static byte state;
	static int flipHorizontal = 8192;
	static int flipVertical = 16384;
	static Image numberImage;
	static Image cachedImage;
	/** 该图像数组用于保存角色、怪物等基础图像 */
	Image[] roleImages = new Image[4];
	/** 
	 * 该数组用于保存精灵的图像，它包含三个元素,其中:
	 * 索引为1的元素保存队伍成员的图像,索引为0,2的元素分别用于保存角色图像和装备图像。
	 */
	Image[][] spriteImages = new Image[3][1];
	static ResourceLoader loader;
	static int colorBlue = 255;
	static int colorGreen = 65280;
	byte returnState;
	boolean enemyCasting;
	int heroAttack;
	int heroDefense;
	int enemyAttack;
	int enemyDefense;
	int damageToHero;
	int damageToEnemy;
	int enemyMagic;
	/** 主英雄 */
	static Hero hero;
	static Vector party = new Vector();
	static Hero[] fighters;
	static Hero[] enemies;
	String messageText;
	int stepValue;
	static boolean rightPressed;
	static boolean leftPressed;
	static boolean downPressed;
	static boolean upPressed;
	static boolean skillShopDone;
	static boolean firePressed;
	int extraCount;
	boolean needRepaint;
	boolean optionFlag;
	/** 魔法效果图像 */
	static Image[] effect = new Image[3];
	boolean exitConfirmed;
	int selectionIndex;
	public static Random r = new Random();
	public static String[] messages;
	public static String[] skillDescriptions;
	int gold = 500;
	public int selectedMember = 0;
	/** 每个队员各装备栏中的物品编号 */
	static byte[][] equipment = new byte[3][5];
	static byte[] inventory;
	static int[] itemCounts;
	byte typeField = 1;
	byte ownerField = 2;
	static int[] hp = new int[3];
	static int[] maxHp = new int[3];
	static int[] mp = new int[3];
	static int[] maxMp = new int[3];
	static int[] extraStats = new int[3];
	int[] attack = new int[3];
	int[] defense = new int[3];
	MenuPanel settingsMenu;
	MenuPanel targetMenu;
	MenuPanel mainMenu;
	MenuPanel pauseMenu;
	MenuPanel innMenu;
	MenuPanel dismissMenu;
	MenuPanel summonMenu;
	MenuPanel shopDetailMenu;
	MenuPanel messageBox;
	MenuPanel battleMenu;
	MenuPanel equipMenu;
	MenuPanel itemMenu;
	MenuPanel enemyMenu;
	MenuPanel dialogMenu;
	String titleText;
	public static int battlePhase;
	public static String currentText;
	public int[] targets;
	public int[] enemyTargets;
	public int selectedEnemy;
	public int attackerIndex;
	public int listStart;
	public int listEnd;
	public int effectColor;
	public Vector battleEffects;
	int[] effectAngles;
	int[] effectOffsets;
	public boolean dialogMode;
	public byte[][] learnedSkills;
	public String helpText;
	boolean canEscape;
	/** 设置项：0 音效，1 振动 */
	public static byte[] settings = new byte[2];
	public int offsetX;
	public int offsetY;
	public boolean moving;
	public int defendingMember;
	byte savedState;
	public int frameCounter;
	public boolean returnToBattle;
	MenuPanel goldMenu;
	boolean notEnoughGold;
	public int menuStyle;
	public MenuPanel skillShopMenu;
	public String[] memberTitles;
	MenuPanel skillBuyMenu;
	int learnerIndex;
	int skillIndex;

	/**
	 * Releasing any key clears every direction and fire flag, even if another key is still held
	 * down.
	 */
	public void keyReleased(int keyCode) {
		upPressed = false;
		downPressed = false;
		leftPressed = false;
		rightPressed = false;
		firePressed = false;
	}

	/**
	 * index is the position in the party. Hero.slot is the row used for the per-member arrays,
	 * which hold three entries.
	 */
	public Hero getMember(int index) {
		return (Hero) party.elementAt(index);
	}

	/** 刷新装备菜单中指定队员的装备图标 */
	private void showEquipment(int index) {
		byte member = getMember(index).slot;
		for (int slot = 0; slot < 5; slot++) {
			if (equipment[member][slot] >= 0 && equipment[member][slot] < itemCounts.length) {
				equipMenu.icons[slot] = spriteImages[2][equipment[member][slot]];
			} else {
				equipMenu.icons[slot] = null;
			}
		}
	}

	/**
	 * Tries items from `from` towards `to`, stopping before `to`, and equips the first one that
	 * fits. The direction comes from which bound is larger, so step must be positive. The bounds
	 * are clamped to -1 and itemCounts.length.
	 */
	private boolean findEquipment(int slot, int member, int from, int to, int step) {
		if (from < -1) {
			from = -1;
		}
		if (to > itemCounts.length) {
			to = itemCounts.length;
		}
		int direction = 1;
		if (from > to) {
			direction = -1;
		}
		if (direction > 0) {
			for (int item = from; item < to; item += step) {
				if (tryEquip(slot, member, item)) {
					return true;
				}
			}
		} else if (direction < 0) {
			for (int item = from; item > to; item -= step) {
				if (tryEquip(slot, member, item)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * An item fits when at least one is owned, its typeField value equals the slot, and its
	 * ownerField value is this member or 9, which lets any member use it. Copies worn in the same
	 * slot by all three members are counted, so owning 2 allows only two wearers. item must be a
	 * valid index into itemCounts.
	 */
	public boolean tryEquip(int slot, int member, int item) {
		if (itemCounts[item] > 0 && itemValue(item, typeField) == slot
				&& (itemValue(item, ownerField) == member || itemValue(item, ownerField) == 9)) {
			int used = 0;
			for (int m = 0; m < 3; m++) {
				if (equipment[m][slot] == item) {
					used++;
				}
			}
			if (used < itemCounts[item]) {
				equipment[member][slot] = (byte) item;
				return true;
			}
		}
		return false;
	}

	/** 在当前装备栏中切换到下一件或上一件可用装备 */
	private void cycleEquipment(int direction) {
		int slot = equipMenu.getSelectedIndex();
		byte member = getMember(selectedMember).slot;
		byte previous = equipment[member][slot];
		applyEquipment(member, previous, slot, -1);
		if (direction > 0) {
			if (equipment[member][slot] == itemCounts.length) {
				equipment[member][slot] = -1;
			}
			findEquipment(slot, member, equipment[member][slot] + 1, itemCounts.length, 1);
		} else {
			if (equipment[member][slot] == -1) {
				equipment[member][slot] = (byte) itemCounts.length;
			}
			findEquipment(slot, member, equipment[member][slot] - 1, -1, 1);
		}
		if (previous == equipment[member][slot]) {
			if (direction > 0) {
				equipment[member][slot] = -1;
			} else {
				equipment[member][slot] = (byte) itemCounts.length;
			}
		}
		applyEquipment(member, equipment[member][slot], slot, 1);
	}

	public MenuPanel createItemMenu() {
		Image[] images = loadItemIcons();
		MenuPanel menuPanel = new MenuPanel(images, 0, 0, 2, 4);
		menuPanel.cellWidth = 25;
		menuPanel.cellHeight = 25;
		// The menu shares the itemCounts array, so count changes show up without rebuilding it.
		menuPanel.counts = itemCounts;
		menuPanel.wrapAround = false;
		return menuPanel;
	}

	public void onMenuSelected(Object source, int unused, int choice) {
		if ((MenuPanel) source == innMenu) {
			switch (choice) {
				case 0:
					{
						innMenu = null;
						state = 11;
						// The state is set back to 11 before the gold check, so the menu closes
						// even when the stay cannot be paid for.
						if (gold - 30 < 0) {
							showMessage("\u771f\u9057\u61be\uff0c\u94b1\u4e0d\u591f\uff01", 2000);
							break;
						}
						gold -= 30;
						int count = 0;
						for (int i = 0; i < party.size(); i++) {
							byte member = ((Hero) party.elementAt(i)).slot;
							hp[member] = maxHp[member];
							showMessage("\u5168\u5458\u751f\u547d\u503c\u52a0\u6ee1\uff01", 2000);
						}
						break;
					}
				case 1:
					innMenu = null;
					state = 11;
					break;
				default:
					break;
			}
		} else if ((MenuPanel) source == summonMenu) {
			switch (choice) {
				case 0:
					summonMenu = null;
					state = 11;
					// Summoning costs 500 and swaps the hero's frames for 6 frames. Dismissing
					// restores the 4-frame sheet only while summonActive is set.
					if (gold - 500 < 0) {
						showMessage("\u91d1\u94b1\u4e0d\u8db3,\u65e0\u6cd5\u53ec\u5524\uff01", 2000);
						notEnoughGold = true;
						break;
					}
					notEnoughGold = false;
					gold -= 500;
					summonActive = true;
					hero.frames = null;
					hero.frames = new Image[6];
					for (int i = 0; i < 6; i++) {
						hero.frames[i] = loader.loadImage("/rr" + i + ".png");
					}
					hero.frameCount = 6;
					showMessage("500\u5757\u94b1\u6ca1\u4e86\uff01", 2000);
					break;
				case 1:
					summonMenu = null;
					state = 11;
					break;
				default:
					break;
			}
		} else if ((MenuPanel) source == dismissMenu) {
			switch (choice) {
				case 0:
					dismissMenu = null;
					state = 11;
					if (summonActive) {
						hero.frames = null;
						if (hero.frames == null) {
							hero.frames = splitImage(loader.loadImage("/r0.i"), 15, 28, -1);
						}
						hero.frameCount = 4;
						summonActive = false;
					}
					break;
				case 1:
					dismissMenu = null;
					state = 11;
					break;
				default:
					break;
			}
		} else if ((MenuPanel) source == goldMenu) {
			switch (choice) {
				case 0:
					// The gold is credited only if the payment call returns true, and saving at
					// once keeps it.
					if (Payment.request(0)) {
						goldMenu = null;
						gold += 10000;
						showMessage("\u83b7\u5f971\u4e07\u91d1\u5e01!", 2000);
						notEnoughGold = false;
						saveGame();
					}
					break;
				case 1:
					notEnoughGold = false;
					goldMenu = null;
					returnState = 11;
					state = 11;
					break;
				default:
					break;
			}
		} else if ((MenuPanel) source == messageBox) {
			// Returns to the state saved before the message and reopens the menu that belongs to
			// it. Dialog mode takes priority.
			if (choice == 0) {
				state = savedState;
				needRepaint = true;
				messageBox = null;
				System.gc();
				if (dialogMode) {
					if (dialogMenu != null) {
						dialogMenu.activate();
					}
				} else if (state == 32 && selectedEnemy < 0) {
					enemyMenu.activate();
				} else if (state == 22) {
					targetMenu.activate();
				} else if (state == 23) {
					itemMenu.activate();
				} else if (state == 19 && battleMenu != null && selectedEnemy < 0) {
					battleMenu.activate();
				}
			}
		} else if ((MenuPanel) source == mainMenu) {
			switch (choice) {
				case 0:
					{
						// The role sheet is cut into 16x15 frames and chosen by each member's
						// slot. The arm sheet is cut into 16x16 frames indexed by item number, so
						// its frame order must match the item numbering.
						roleImages[0] = loader.loadImage("/role.i");
						spriteImages[0] = splitImage(roleImages[0], 16, 15, -1);
						spriteImages[1] = new Image[party.size()];
						spriteImages[2] = splitImage(loader.loadImage("/arm.i"), 16, 16, -1);
						for (int i = 0; i < spriteImages[1].length; i++) {
							spriteImages[1][i] = spriteImages[0][getMember(i).slot];
						}
						roleImages[1] = loader.loadImage("/mo.i");
						roleImages[2] = loader.loadImage("/st.i");
						roleImages[3] = loader.loadImage("/p.i");
						numberImage = loader.loadImage("/num.i");
						Image[] images = new Image[5];
						equipMenu = new MenuPanel(images, 0, 0, 5, 1);
						equipMenu.style = menuStyle;
						equipMenu.setPositions(equipSlotX, equipSlotY);
						equipMenu.wrapAround = false;
						equipMenu.showCounts = true;
						showEquipment(0);
						state = 20;
						break;
					}
				case 1:
					if (!hasItems()) {
						showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 1500);
						break;
					}
					// The party sprite array is released before the item menu opens. The status
					// view rebuilds it.
					if (spriteImages[1] != null) {
						spriteImages[1] = null;
						System.gc();
					}
					openItemMenu();
					break;
				case 2:
					spriteImages[0] = splitImage(loader.loadImage("/role.i"), 16, 15, -1);
					spriteImages[1] = new Image[party.size()];
					for (int i = 0; i < spriteImages[1].length; i++) {
						spriteImages[1][i] = spriteImages[0][getMember(i).slot];
					}
					showStatus(0, 0);
					break;
				case 3:
					helpText = helpTexts[helpIndex];
					showMessage(helpText, 0);
					break;
				case 4:
					returnState = 16;
					returnToTitle();
					break;
				default:
					break;
			}
		} else if ((MenuPanel) source == pauseMenu) {
			switch (choice) {
				case 0:
					openFightMenu();
					state = 126;
					break;
				case 1:
					pauseMenu = null;
					System.gc();
					if (mainMenu != null) {
						mainMenu.activate();
					}
					state = returnState;
					break;
				case 2:
					saveGame();
					pauseMenu = null;
					if (mainMenu != null) {
						mainMenu = null;
					}
					break;
				case 3:
					state = -1;
					switchScreen(1);
					exitGame(exitConfirmed);
					break;
				case 4:
					settingsMenu = new MenuPanel(null, settingLabels, 0, 0, 2, 1, 70);
					refreshSettingsMenu();
					settingsMenu.layout();
					state = 75;
					break;
				case 5:
					mainMenu = null;
					System.gc();
					switchScreen(0);
					break;
				default:
					break;
			}
		} else if ((MenuPanel) source == settingsMenu) {
			switch (choice) {
				case 0:
					if (settings[0] == 1) {
						setSound(false);
					} else {
						setSound(true);
					}
					refreshSettingsMenu();
					break;
				case 1:
					if (settings[1] == 1) {
						setVibration(false);
					} else {
						setVibration(true);
					}
					refreshSettingsMenu();
					break;
				default:
					break;
			}
		} else if ((MenuPanel) source == skillShopMenu) {
			// choice - 1 is the skill number, and choice 0 gives -1, which selects the bundle
			// offer below. The table row holding the skill picks the learner. A skill in no row
			// leaves learner at -2 and does nothing. Learned skills are compared by name across
			// all members.
			enemyMenu = null;
			// 每个队员可以学习的技能编号
			int[][] learnable = {{0, 4, 5, 8, 12}, {1, 7, 10, 11}, {2, 3, 6, 9}};
			byte learner = -2;
			for (int m = 0; m < learnable.length; m++) {
				for (int s = 0; s < learnable[m].length; s++) {
					if (choice - 1 == learnable[m][s]) {
						learner = (byte) m;
					}
				}
			}
			if (learner != -2) {
				int learned = 0;
				for (int m = 0; m < learnedSkills.length; m++) {
					for (int s = 0; s < learnedSkills[m].length; s++) {
						if (learnedSkills[m][s] >= 0) {
							byte skill = learnedSkills[m][s];
							if (skillNames[choice - 1].equals(skillNames[skill])) {
								learned = 1;
							}
						}
					}
				}
				if (learned != 0) {
					showMessage("\u6b64\u6280\u80fd\u5df2\u5b66\u4e60!", 1000);
					skillShopDone = true;
				} else {
					String description = skillDescriptions[choice - 1];
					if (returnState == 19) {}
					showMessage(description, 0);
					learnerIndex = learner;
					skillIndex = choice - 1;
				}
			}
			if (choice - 1 < 0) {
				skillIndex = choice - 1;
				showMessage(messages[28], 0);
			}
		} else if ((MenuPanel) source == skillBuyMenu) {
			switch (choice) {
				case 0:
					// Runs only if the payment call returns true. A skill comes with 3 of item 28,
					// and the bundle is 10 of item 28. The game is saved straight away so the
					// purchase is kept.
					if (Payment.request(0)) {
						if (skillIndex >= 0) {
							learnSkill((byte) learnerIndex, (byte) skillIndex, false);
							System.out.println(memberTitles[learnerIndex] + skillNames[skillIndex]);
							showMessage(memberTitles[learnerIndex] + "\u4e60\u5f97: " + skillNames[skillIndex],
									2000);
							for (int i = 0; i < 3; i++) {
								addItem(28, false);
							}
							skillShopDone = true;
						} else {
							for (int i = 0; i < 10; i++) {
								addItem(28, false);
							}
							showMessage("\u5f97\u523010\u4e2a\u4e09\u660e\u6cbb", 2000);
							skillShopDone = true;
						}
						saveGame();
					}
					break;
				case 1:
					shopDetailMenu = null;
					skillBuyMenu = null;
					resetSkillShop();
					skillShopMenu.activate();
					if (returnToBattle) {
						returnState = 19;
						state = 126;
						break;
					}
					returnState = 11;
					state = 126;
					break;
				default:
					break;
			}
		} else if ((MenuPanel) source == battleMenu) {
			switch (choice) {
				case 0:
					selectAttack();
					break;
				case 1:
					showStatus(targets[0], 1);
					break;
				case 2:
					defendingMember = targets[0];
					endHeroAction();
					nextTurn();
					needRepaint = true;
					break;
				case 3:
					if (!hasItems()) {
						showMessage("\u6ca1\u6709\u4efb\u4f55\u7269\u54c1", 1500);
						battlePhase = 3;
						state = 19;
						break;
					}
					spriteImages[1] = null;
					System.gc();
					openItemMenu();
					break;
				case 4:
					{
						// 撤退有 85% 的几率失败
						int roll = Math.abs(r.nextInt() % 100);
						if (roll >= 0 && roll < 85 || !canEscape) {
							needRepaint = true;
							showMessage("\u64a4\u9000\u5931\u8d25\uff01", 1000);
							battlePhase = 3;
							endHeroAction();
							nextTurn();
							state = 19;
							break;
						}
						leaveBattle();
						restoreField();
						battleEffects.removeAllElements();
						System.gc();
						state = 11;
						break;
					}
				default:
					break;
			}
		} else if ((MenuPanel) source == itemMenu) {
			// Opens the target list only for an owned item whose type value is not 8.
			if (inventory[itemMenu.getSelectedIndex()] >= 0 && itemCounts[inventory[itemMenu.getSelectedIndex()]] > 0
					&& itemValue(inventory[itemMenu.getSelectedIndex()], 1) != 8) {
				memberNames = new String[party.size()];
				for (int i = 0; i < party.size(); i++) {
					Hero member = (Hero) party.elementAt(i);
					memberNames[i] = member.name;
				}
				targetMenu = new MenuPanel(null, memberNames, 54, 54, party.size(), 1, 63);
				targetMenu.cellHeight = 20;
				targetMenu.layout();
				state = 22;
			}
		} else if ((MenuPanel) source == targetMenu) {
			// Item type 5 restores HP, 6 restores MP and 7 restores both. Each use consumes one.
			// At zero the inventory cell becomes -1 and its icon is cleared. Other types are not
			// consumed.
			byte item = inventory[itemMenu.getSelectedIndex()];
			int target = targetMenu.getSelectedIndex();
			if (item >= 0 && itemValue(item, 1) >= 5 && itemValue(item, 1) <= 7) {
				if (itemValue(item, 1) == 5) {
					useItem(target, item, 0);
				} else if (itemValue(item, 1) == 6) {
					useItem(target, item, 1);
				} else if (itemValue(item, 1) == 7) {
					useItem(target, item, 0);
					useItem(target, item, 1);
				}
				if (--itemCounts[item] <= 0) {
					itemCounts[item] = 0;
					inventory[itemMenu.getSelectedIndex()] = -1;
					itemMenu.icons[itemMenu.getSelectedIndex()] = null;
					itemMenu.counts = itemCounts;
				}
			}
			if (targetMenu != null) {
				targetMenu = null;
				System.gc();
			}
			itemMenu.activate();
			state = 23;
		}
	}

	/** 使用物品：kind 为 0 时恢复生命值，否则恢复魔法值 */
	public void useItem(int index, int item, int kind) {
		byte member = ((Hero) party.elementAt(index)).slot;
		if (kind == 0) {
			hp[member] += itemValue(item, 5);
			if (hp[member] > maxHp[member]) {
				hp[member] = maxHp[member];
			}
		} else {
			mp[member] += itemValue(item, 6);
			if (mp[member] > maxMp[member]) {
				mp[member] = maxMp[member];
			}
		}
	}

	/** 计算伤害：mode 为 1 时计算怪物对队员的伤害，否则计算队员对怪物的伤害 */
	public void calculateDamage(int mode) {
		if (mode == 1) {
			heroDefense = defense[fighters[attackerIndex].slot] * (95 + Math.abs(r.nextInt()) % 6) / 100;
			if (attackerIndex == defendingMember) {
				heroDefense += heroDefense / 4;
			}
			enemyAttack = enemies[enemyTargets[0]].attack * (100 + Math.abs(r.nextInt()) % 2) / 100;
			damageToHero = enemyAttack - heroDefense;
			if (damageToHero <= 0) {
				damageToHero = Math.abs(r.nextInt() % 10) + 10;
			}
			defendingMember = -1;
		} else if (enemyCasting) {
			damageToEnemy = magicDamage(enemyMagic, 3);
		} else {
			heroAttack = attack[fighters[targets[0]].slot] * (100 + Math.abs(r.nextInt()) % 6) / 100;
			enemyDefense = enemies[selectedEnemy].defense * (95 + Math.abs(r.nextInt()) % 6) / 100;
			damageToEnemy = heroAttack - enemyDefense;
			if (damageToEnemy <= 0) {
				damageToEnemy = Math.abs(r.nextInt() % 10) + 10;
			}
		}
	}

	/** 加载魔法效果图像并设置效果颜色 */
	public void loadMagicEffect(int magic, boolean isMagic) {
		if (isMagic) {
			damageToEnemy = magicDamage(magic, 3);
		} else {
			calculateDamage(0);
		}
		effect = null;
		switch (magic) {
			case 0:
				if (effect == null) {
					effect = new Image[2];
				}
				if (effect[0] == null) {
					effect[0] = loader.loadImage("/mg01.i");
				}
				if (effect[1] == null) {
					effect[1] = loader.loadImage("/mg02.i");
				}
				effectColor = -2013200640;
				break;
			case 1:
				if (effect == null) {
					effect = new Image[3];
				}
				if (effect[0] == null) {
					effect[0] = loader.loadImage("/mg00.i");
				}
				if (effect[1] == null) {
					effect[1] = loader.loadImage("/mg01.i");
				}
				if (effect[2] == null) {
					effect[2] = loader.loadImage("/mg02.i");
				}
				break;
			case 2:
				if (effect == null) {
					effect = new Image[1];
				}
				if (effect[0] == null) {
					effect[0] = loader.loadImage("/mg3.i");
				}
				effectColor = -1996488960;
				break;
			case 3:
				if (effect == null) {
					effect = new Image[2];
				}
				if (effect[0] == null) {
					effect[0] = loader.loadImage("/mg41.i");
				}
				if (enemyCasting) {
					if (effect[1] == null) {
						effect[1] = loader.loadImage("/mg42.i");
					} else {
						Image image = loader.loadImage("/mg42.i");
						if (effect[1] == null) {
							effect[1] = DirectUtils.createImage(image.getWidth(), image.getHeight(), 0);
						}
						Graphics graphics = effect[1].getGraphics();
						if (image != null) {
							drawTransformed(graphics, image, 0, 0, 2);
						}
						Object released = null;
						System.gc();
					}
				}
				effectColor = -1996553985;
				break;
			case 4:
				if (effect == null) {
					effect = new Image[3];
				}
				if (effect[0] == null) {
					effect[0] = loader.loadImage("/mg01.i");
				}
				if (effect[1] == null) {
					effect[1] = loadEffectImage(loader, "/mgh2.i", null);
				}
				if (effect[2] == null) {
					effect[2] = loader.loadImage("/mgh2.i");
				}
				effectColor = -2013265665;
				break;
			case 5:
				if (effect == null) {
					effect = new Image[1];
				}
				if (effect[0] == null) {
					effect[0] = loader.loadImage("/mg6.i");
				}
				effectColor = -1275068416;
				break;
			case 6:
				if (effect == null) {
					effect = new Image[2];
				}
				if (effect[0] == null) {
					effect[0] = loader.loadImage("/mg7.i");
				}
				if (effect[1] == null) {
					effect[1] = loader.loadImage("/mg71.i");
				}
				// effectAngles must already be allocated. It is filled with 0, 6, 12 and so on.
				// The 12 offsets form one loop of a wave.
				for (int i = 0; i < effectAngles.length; i++) {
					effectAngles[i] = 6 * i;
				}
				effectOffsets = new int[]{0, 15, 26, 30, 26, 15, 0, -15, -26, -30, -26, -15};
				effectColor = -2013200640;
				break;
			case 7:
				if (effect == null) {
					effect = new Image[2];
				}
				if (effect[0] == null) {
					effect[0] = loadEffectImage(loader, "/mgh2.i", null);
				}
				if (effect[1] == null) {
					effect[1] = loader.loadImage("/mgh2.i");
				}
				effectColor = -2013265665;
				break;
			case 8:
				if (effect == null) {
					effect = new Image[2];
				}
				if (effect[0] == null) {
					effect[0] = loadEffectImage(loader, "/mgh2.i", null);
				}
				if (effect[1] == null) {
					effect[1] = loader.loadImage("/mgh2.i");
				}
				effectColor = -2013265665;
				break;
			case 9:
				if (effect == null) {
					effect = new Image[1];
				}
				if (effect[0] == null) {
					effect[0] = loader.loadImage("/mg9.i");
				}
				effectColor = -2013265665;
				break;
			case 10:
				if (effect == null) {
					effect = new Image[2];
				}
				if (enemyCasting) {
					if (effect[0] == null) {
						effect[0] = loader.loadImage("/mg81.i");
					}
					if (effect[1] == null) {
						effect[1] = loader.loadImage("/mg82.i");
					}
				} else {
					// 队员施法时将效果图像水平翻转
					Image image = loader.loadImage("/mg81.i");
					if (effect[0] == null) {
						effect[0] = DirectUtils.createImage(image.getWidth(), image.getHeight(), 0);
					}
					if (image != null) {
						drawTransformed(effect[0].getGraphics(), image, 0, 0, flipHorizontal);
					}
					Image image2 = loader.loadImage("/mg82.i");
					if (effect[1] == null) {
						effect[1] = DirectUtils.createImage(image2.getWidth(), image2.getHeight(), 0);
					}
					if (image2 != null) {
						drawTransformed(effect[1].getGraphics(), image2, 0, 0, flipHorizontal);
					}
				}
				effectColor = -2013265665;
				break;
			case 11:
				if (effect == null) {
					effect = new Image[1];
				}
				if (effect[0] == null) {
					effect[0] = loader.loadImage("/mg11.i");
				}
				effectColor = -2013265665;
				break;
			case 12:
				if (effect == null) {
					effect = new Image[1];
				}
				if (effect[0] == null) {
					effect[0] = loader.loadImage("/mg12.i");
				}
				effectColor = -2013265665;
				break;
			default:
				break;
		}
	}
}
