package lt.ktu.diet.common;

/**
 * Factors of DietaServlet's model. A norm times a lowerTol factor is the least the
 * plan may give, times an upperTol factor the most.
 */
public final class Constants {
	private Constants() {
	}

	/** The most portions of one dish in a plan. */
	public static final int maxPatiekaluKiekis = 3;
	/** How much a product's taste score (0..10) lowers its price in the objective. */
	public static final double tasteIndex = 0.05;

	public static final double lowerTolCalories = 0.9, upperTolCalories = 1.1;
	public static final double lowerTolProteins = 0.9, upperTolProteins = 1.3;
	public static final double lowerTolFats = 0.8, upperTolFats = 1.2;
	public static final double lowerTolCarbohydrates = 0.8, upperTolCarbohydrates = 1.2;

	public static final double lowerTolVitA = 0.8, upperTolVitA = 3.0;
	public static final double lowerTolVitB1 = 0.8, upperTolVitB1 = 3.0;
	public static final double lowerTolVitB2 = 0.8, upperTolVitB2 = 3.0;
	public static final double lowerTolVitB3 = 0.8, upperTolVitB3 = 3.0;
	public static final double lowerTolVitB6 = 0.8, upperTolVitB6 = 3.0;
	public static final double lowerTolVitB12 = 0.8, upperTolVitB12 = 3.0;
	public static final double lowerTolVitC = 0.8, upperTolVitC = 3.0;
	public static final double lowerTolVitE = 0.8, upperTolVitE = 3.0;
	public static final double lowerTolVitPP = 0.8, upperTolVitPP = 3.0;

	public static final double lowerTolMikrelCa = 0.8, upperTolMikrelCa = 2.0;
	public static final double lowerTolMikrelNa = 0.8, upperTolMikrelNa = 2.0;
	public static final double lowerTolMikrelS = 0.8, upperTolMikrelS = 2.0;
	public static final double lowerTolMikrelP = 0.8, upperTolMikrelP = 2.0;

	public static final double lowerTolFluid = 0.8, upperTolLiquid = 1.5;
}
