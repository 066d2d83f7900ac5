/*
 * Five priority levels two apart, from MIN at 4 to MAX at 12, whose values adjust can change;
 * because enum constants are shared, a change shows wherever that constant is used.
 */
package net.calvaren.manhealth.sys.task;

public enum MABTaskPriority {

	MAX(12), ABOVE_NORMAL(10), NORMAL(8), BELOW_NORMAL(6), MIN(4);

	private int priority = 0;

	public int getPriority() {
		return this.priority;
	}

	MABTaskPriority(int val) {
		this.priority = val;
	}

	/**
	 * 调整优先级，优先级限制在 MIN 与 MAX 之间
	 * 
	 * @param niceval
	 *            调整量，每单位对应 2 级优先级
	 */
	public boolean adjust(int niceval) {

		boolean res = true;

		if (niceval == 0) {
			return res;
		}

		do {
			// 正数，强制修改到最大，是否报调整失败，还是当前已经最大了
			if (niceval > 0) {
				if (this.priority == MAX.getPriority()) {
					res = false;
					break;
				} else {
					// NORMAL at 8 with niceval 3 reaches 14 and is clamped to 12; adjust returns
					// false only when the value is already at the bound.
					this.priority += (niceval * 2);
					if (this.priority > MAX.getPriority()) {
						this.priority = MAX.getPriority();
					}
				}
			}
			// 负数
			else {
				if (this.priority == MIN.getPriority()) {
					res = false;
					break;
				} else {
					this.priority += (niceval * 2);
					if (this.priority < MIN.getPriority()) {
						this.priority = MIN.getPriority();
					}
				}
			}

		} while (false);

		return res;
	}

}
