package lt.ktu.diet;

import java.io.Serializable;

/**
 * The request to DietaServlet and its reply. The caller fills the products and the
 * daily norms; the servlet writes back the chosen products (rezai) and their sums.
 * prodActiv and data are indexed 1..activProdCnt; slot 0 stays empty.
 */
public class Exchange implements Serializable {
	private static final long serialVersionUID = 1L;

	public int activProdCnt;
	public Product[] prodActiv;
	public double[] data;
	public int opt_func_salyga;
	public int rez;
	public String[] rezai;

	public double BeautyFactor, fMaistoIvairumas;
	public double Paklaida, weight2;
	public int tmpDienos;

	public double Cal, Pro, Fat, Car;
	public double VitA, VitB1, VitB2, VitB3, VitB6, VitB12, VitC, VitE, VitPP;
	public double MinCa, MinNa, Siera, Fosf, J, Liquid;

	public double UpVitA, UpVitB1, UpVitB2, UpVitB3, UpVitB6, UpVitB12, UpVitC, UpVitE, UpVitPP;
	public double UpMinCa, UpMinNa, UpSiera, UpFosf, UpLiquid;

	public double sumcal, sumpro, sumfat, sumcar, sumak, sumaks, ivairove, mase;
}
