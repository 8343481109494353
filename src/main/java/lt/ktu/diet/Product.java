/*
 * Holds one product's name, dish flag, price, taste score and nutrient amounts, set once through
 * the constructor and only read back through getters. Every field is final, so an instance never
 * changes after it is built. It is serializable so that it can travel inside Exchange.prodActiv in
 * the request posted to DietaServlet.
 */
package lt.ktu.diet;

import java.io.Serializable;

/**
 * A food product offered to the planner. A dish (dish == 1) is counted in whole
 * portions; any other product is sold by weight.
 */
public class Product implements Serializable {
	/**
	 * Kept fixed so that a Product serialized by the client reads back on the servlet side, as
	 * long as both copies of the class keep the same fields.
	 */
	private static final long serialVersionUID = 1L;

	private final String name;
	private final int dish;
	private final double price, taste;
	private final double calories, proteins, fats, carbohydrates;
	private final double vitA, vitB1, vitB2, vitB3, vitB6, vitB12, vitC, vitE, vitPP;
	private final double minCa, minNa, minS, minP, minJ, liquid;

	/**
	 * Takes 23 positional arguments, 21 of them doubles, in the same order as the fields. Swapping
	 * two doubles still compiles, so callers must keep this order exactly.
	 */
	public Product(String name, int dish, double price, double taste,
			double calories, double proteins, double fats, double carbohydrates,
			double vitA, double vitB1, double vitB2, double vitB3, double vitB6,
			double vitB12, double vitC, double vitE, double vitPP,
			double minCa, double minNa, double minS, double minP, double minJ, double liquid) {
		this.name = name;
		this.dish = dish;
		this.price = price;
		this.taste = taste;
		this.calories = calories;
		this.proteins = proteins;
		this.fats = fats;
		this.carbohydrates = carbohydrates;
		this.vitA = vitA;
		this.vitB1 = vitB1;
		this.vitB2 = vitB2;
		this.vitB3 = vitB3;
		this.vitB6 = vitB6;
		this.vitB12 = vitB12;
		this.vitC = vitC;
		this.vitE = vitE;
		this.vitPP = vitPP;
		this.minCa = minCa;
		this.minNa = minNa;
		this.minS = minS;
		this.minP = minP;
		this.minJ = minJ;
		this.liquid = liquid;
	}

	public String getName() { return name; }
	public int getDish() { return dish; }
	public double getPrice() { return price; }
	public double getTaste() { return taste; }
	public double getCalories() { return calories; }
	public double getProteins() { return proteins; }
	public double getFats() { return fats; }
	public double getCarbohydrates() { return carbohydrates; }
	public double getVitA() { return vitA; }
	public double getVitB1() { return vitB1; }
	public double getVitB2() { return vitB2; }
	public double getVitB3() { return vitB3; }
	public double getVitB6() { return vitB6; }
	public double getVitB12() { return vitB12; }
	public double getVitC() { return vitC; }
	public double getVitE() { return vitE; }
	public double getVitPP() { return vitPP; }
	public double getMinCa() { return minCa; }
	public double getMinNa() { return minNa; }
	public double getMinS() { return minS; }
	public double getMinP() { return minP; }
	public double getMinJ() { return minJ; }
	public double getLiquid() { return liquid; }
}
