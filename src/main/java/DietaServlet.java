/*
 * Solves a diet-planning linear program for each HTTP request. doGet reads a serialized Exchange
 * from the request body, checking every class name in the stream against isAllowedClass. It turns
 * the active products into lp_solve columns, builds the objective and the nutrient bound rows,
 * solves, and writes the same Exchange object back with result strings and totals filled in.
 * doPost routes to doGet. When anything in doGet throws, writeLog records the exception text and
 * the client gets a 500 status.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lpsolve.LpSolve;
import lpsolve.LpSolveException;

import lt.ktu.diet.Exchange;
import lt.ktu.diet.common.Constants;

public class DietaServlet extends HttpServlet {
	/**
	 * Instance copies of the lp_solve row-type codes, passed as the type argument of addConstraint
	 * to make a row a lower bound (GE) or an upper bound (LE).
	 */
	private short LE = LpSolve.LE;
	private short GE = LpSolve.GE;
	
	/**
	 * Exact JDK class names accepted besides the lt.ktu.diet package. Number and Enum are listed
	 * because the serialized descriptors of the wrapper types and of enum constants carry those
	 * superclasses, and each descriptor passes through the filter.
	 */
	private static final Set<String> ALLOWED_JDK_CLASSES = new HashSet<String>(Arrays.asList(
			"java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long",
			"java.lang.Short", "java.lang.Byte", "java.lang.Double", "java.lang.Float",
			"java.lang.Boolean", "java.lang.Character", "java.lang.Enum"));
	
	/**
	 * Accepts a class or array descriptor name. For arrays it strips every leading '[' and then
	 * checks the element type. For example, "[[Ljava.lang.String;" becomes "java.lang.String" and
	 * is checked against the set, while "[I" is accepted at once.
	 */
	private static boolean isAllowedClass(String name) {
		String n = name;
		while (n.startsWith("[")) {
			n = n.substring(1);
		}
		if (n.length() != name.length()) {
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			}
		}
		// A plain non-array name is matched as given, so only the package prefix or an exact entry
		// in the set admits it.
		return n.startsWith("lt.ktu.diet.") || ALLOWED_JDK_CLASSES.contains(n);
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		ObjectInputStream inStream;
		ObjectOutputStream outStream;
		try {
			// Overriding resolveClass makes the filter run before each class in the stream is
			// loaded. A rejected name throws InvalidClassException, which reaches the outer catch
			// and produces a 500 response.
			inStream = new ObjectInputStream(request.getInputStream()) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isAllowedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in request");
					}
					return super.resolveClass(desc);
				}
			};
			// A stream whose top object is not an Exchange throws ClassCastException here and also
			// ends in the 500 path.
			Exchange ex = (Exchange)inStream.readObject();
	        LpSolve solver = null;


	        try {
	            // prepare
	            solver = LpSolve.makeLp(0, ex.activProdCnt); // 0 rows, one column per active product
	            // dishes are integer variables with an upper bound, other products are continuous
	            for (int i = 1; i <= ex.activProdCnt; i++) {

	                // Columns and prodActiv share 1-based indexing: column i is product
	                // prodActiv[i]. Element 0 of ex.data is the slot lp_solve ignores in row
	                // arrays, so data needs at least activProdCnt+1 elements.
	                if (ex.prodActiv[i].getDish() == 1) {
	                    solver.setInt(i, true);
	                    solver.setUpbo(i, Constants.maxPatiekaluKiekis);
	                } else {
	                    solver.setInt(i, false);
	                }
	            }

	            double multiplier;
	            for (int i = 1; i <= ex.activProdCnt; i++) {
	                // Dish columns weigh calories in the objective ten times as much as other
	                // products. For example, with price 2.0, taste 0.5, tasteIndex 0.2,
	                // BeautyFactor 0.01 and calories 300, a non-dish product gets 2.0 - 0.2 +
	                // 0.1*0.01*300 = 2.1.
	                if (ex.prodActiv[i].getDish() == 1) multiplier = 1; else multiplier = 0.1;

	                ex.data[i] = ex.prodActiv[i].getPrice() -
	                        (ex.prodActiv[i].getPrice() * ex.prodActiv[i].getTaste() * Constants.tasteIndex)
	                        + multiplier * ex.BeautyFactor * ex.prodActiv[i].getCalories()
	                        - ex.fMaistoIvairumas * ex.prodActiv[i].getDish();
	                        
	                // Any coefficient below -10000 sets opt_func_salyga to 1, and the model is
	                // then neither built nor solved. A value of 1 received in the request has the
	                // same effect, because nothing here resets it to 0.
	                if (ex.data[i] < -10000) ex.opt_func_salyga=1;
	            }

	            // When this branch is skipped, ex goes back unchanged except that ex.data now
	            // holds the objective coefficients.
	            if (ex.opt_func_salyga != 1) {

	            //set objective function
	            solver.setObjFn(ex.data);

	            //constraints
	            solver.setMinim();

	            // -- constraint (1) --
	            
	            for (int i = 1; i <= ex.activProdCnt; i++) {
	                // ex.data is reused as the row buffer for every constraint. Each addConstraint
	                // call adds the row's current values to the model before the next loop
	                // overwrites them, so the order of fill then add must be kept.
	                ex.data[i] = ex.prodActiv[i].getCalories();
	            }

	            // kalorijos.
	            double upperLim = (ex.Cal+ex.Cal*ex.Paklaida)*ex.tmpDienos*ex.weight2*Constants.upperTolCalories;
	            // Both calorie bounds scale the per-day target by tmpDienos and weight2. For
	            // example, Cal 2000, Paklaida 0.1, tmpDienos 7, weight2 1 and tolerances of 1 give
	            // the range 12600 to 15400.
	            double lowerLim = (ex.Cal-ex.Cal*ex.Paklaida)*ex.tmpDienos*ex.weight2*Constants.lowerTolCalories;
	            
	            solver.addConstraint(ex.data, GE, lowerLim);
	            solver.addConstraint(ex.data, LE, upperLim);

	            //baltymai.
	            for (int i = 1; i <= ex.activProdCnt; i++) {
	                ex.data[i] = ex.prodActiv[i].getProteins();
	            }
	            // -- constraint (2) --
	            upperLim=(ex.Pro+ex.Pro*ex.Paklaida)*ex.tmpDienos*ex.weight2*Constants.upperTolProteins;
	            lowerLim=(ex.Pro-ex.Pro*ex.Paklaida)*ex.tmpDienos*ex.weight2*Constants.lowerTolProteins;
	            
	            solver.addConstraint(ex.data, GE, lowerLim);
	            solver.addConstraint(ex.data, LE, upperLim);
	            

	            //riebalai.
	            for (int i = 1; i <= ex.activProdCnt; i++) {
	                ex.data[i] = ex.prodActiv[i].getFats();
	            }
	            // -- constraint (3) --
	            upperLim=(ex.Fat+ex.Fat*ex.Paklaida)*ex.tmpDienos*ex.weight2*Constants.upperTolFats;
	            lowerLim=(ex.Fat-ex.Fat*ex.Paklaida)*ex.tmpDienos*ex.weight2*Constants.lowerTolFats;
	            
	            solver.addConstraint(ex.data, GE, lowerLim);
	            solver.addConstraint(ex.data, LE, upperLim);

	            //angliavandeniai.
	            for (int i = 1; i <= ex.activProdCnt; i++) {
	                ex.data[i] = ex.prodActiv[i].getCarbohydrates();
	            }
	            // -- constraint (4) --
	            upperLim=(ex.Car+ex.Car*ex.Paklaida)*ex.tmpDienos*ex.weight2*Constants.upperTolCarbohydrates;
	            lowerLim=(ex.Car-ex.Car*ex.Paklaida)*ex.tmpDienos*ex.weight2*Constants.lowerTolCarbohydrates;

	            solver.addConstraint(ex.data, GE, lowerLim);
	            solver.addConstraint(ex.data, LE, upperLim);

			
	            //vitaminai...
	            //A:
	            for (int i = 1; i <= ex.activProdCnt; i++) {
	            	// Each vitamin and mineral row below is a lower bound only, and it omits
	            	// weight2, unlike the four macronutrient rows above.
	            	ex.data[i] = ex.prodActiv[i].getVitA();
	            }
	            // -- constraint (5) --
	            lowerLim=(ex.VitA-ex.VitA*ex.Paklaida)*ex.tmpDienos*Constants.lowerTolVitA;
	            solver.addConstraint(ex.data, GE, lowerLim);
	            // B1:
	            for (int i = 1; i <= ex.activProdCnt; i++) {
	            	ex.data[i] = ex.prodActiv[i].getVitB1();
	            }
	            // -- constraint (6) --
	            lowerLim=(ex.VitB1-ex.VitB1*ex.Paklaida)*ex.tmpDienos*Constants.lowerTolVitB1;
	            solver.addConstraint(ex.data, GE, lowerLim);
	            // B2:
	            for (int i = 1; i <= ex.activProdCnt; i++) {
	            	ex.data[i] = ex.prodActiv[i].getVitB2();
	            }
	            // -- constraint (7) --
	            lowerLim=(ex.VitB2-ex.VitB2*ex.Paklaida)*ex.tmpDienos*Constants.lowerTolVitB2;
	            solver.addConstraint(ex.data, GE, lowerLim);
	            // B3:
	            for (int i = 1; i <= ex.activProdCnt; i++) {
	            	ex.data[i] = ex.prodActiv[i].getVitB3();
	            }
	            // -- constraint (8) --
	            lowerLim=(ex.VitB3-ex.VitB3*ex.Paklaida)*ex.tmpDienos*Constants.lowerTolVitB3;
	            solver.addConstraint(ex.data, GE, lowerLim);
	            // B6:
	            for (int i = 1; i <= ex.activProdCnt; i++) {
	            	ex.data[i] = ex.prodActiv[i].getVitB6();
	            }
	            // -- constraint (9) --
	            lowerLim=(ex.VitB6-ex.VitB6*ex.Paklaida)*ex.tmpDienos*Constants.lowerTolVitB6;
	            solver.addConstraint(ex.data, GE, lowerLim);
	            // B12:
	            for (int i = 1; i <= ex.activProdCnt; i++) {
	            	ex.data[i] = ex.prodActiv[i].getVitB12();
	            }
	            // -- constraint (10) --
	            lowerLim=(ex.VitB12-ex.VitB12*ex.Paklaida)*ex.tmpDienos*Constants.lowerTolVitB12;
	            solver.addConstraint(ex.data, GE, lowerLim);
	            // C:
	            for (int i = 1; i <= ex.activProdCnt; i++) {
	            	ex.data[i] = ex.prodActiv[i].getVitC();
	            }
	            // -- constraint (11) --
	            lowerLim=(ex.VitC-ex.VitC*ex.Paklaida)*ex.tmpDienos*Constants.lowerTolVitC;
	            solver.addConstraint(ex.data, GE, lowerLim);
	            // E:
	            for (int i = 1; i <= ex.activProdCnt; i++) {
	            	ex.data[i] = ex.prodActiv[i].getVitE();
	            }
	            // -- constraint (12) --
	            lowerLim=(ex.VitE-ex.VitE*ex.Paklaida)*ex.tmpDienos*Constants.lowerTolVitE;
	            solver.addConstraint(ex.data, GE, lowerLim);
	            // PP:
	            for (int i = 1; i <= ex.activProdCnt; i++) {
	            	ex.data[i] = ex.prodActiv[i].getVitPP();
	            }
	            // -- constraint (13) --
	            lowerLim=(ex.VitPP-ex.VitPP*ex.Paklaida)*ex.tmpDienos*Constants.lowerTolVitPP;
	            solver.addConstraint(ex.data, GE, lowerLim);
	            //mineraline:
	            for (int i = 1; i <= ex.activProdCnt; i++) {
	            	ex.data[i] = ex.prodActiv[i].getMinCa();
	            }
	            // -- constraint (5a) --
	            lowerLim=(ex.MinCa-ex.MinCa*ex.Paklaida)*ex.tmpDienos*Constants.lowerTolMikrelCa;
	            solver.addConstraint(ex.data, GE, lowerLim);
	            
	            for (int i = 1; i <= ex.activProdCnt; i++) {
	            	ex.data[i] = ex.prodActiv[i].getMinNa();
	            }
	            // -- constraint (5b) --
	            lowerLim=(ex.MinNa-ex.MinNa*ex.Paklaida)*ex.tmpDienos*Constants.lowerTolMikrelNa;
	            solver.addConstraint(ex.data, GE, lowerLim);
	            
	            for (int i = 1; i <= ex.activProdCnt; i++) {
	            	ex.data[i] = ex.prodActiv[i].getMinS();
	            }
	            // -- constraint (5c) --
	            lowerLim=(ex.Siera-ex.Siera*ex.Paklaida)*ex.tmpDienos*Constants.lowerTolMikrelS;
	            solver.addConstraint(ex.data, GE, lowerLim);
	            
	            for (int i = 1; i <= ex.activProdCnt; i++) {
	            	ex.data[i] = ex.prodActiv[i].getMinP();
	            }
	            // -- constraint (5d) --
	            lowerLim=(ex.Fosf-ex.Fosf*ex.Paklaida)*ex.tmpDienos*Constants.lowerTolMikrelP;
	            solver.addConstraint(ex.data, GE, lowerLim);

	            // skystis:
	            for (int i = 1; i <= ex.activProdCnt; i++) {
	            	// Liquid is the only bound pair outside the macronutrients, and its lower
	            	// tolerance comes from lowerTolFluid.
	            	ex.data[i] = ex.prodActiv[i].getLiquid();
	            }

	            // -- constraint (14) --
	            upperLim=(ex.Liquid+ex.Liquid*ex.Paklaida)*ex.tmpDienos*Constants.upperTolLiquid;
	            lowerLim=(ex.Liquid-ex.Liquid*ex.Paklaida)*ex.tmpDienos*Constants.lowerTolFluid;
	            solver.addConstraint(ex.data, GE, lowerLim);
	            solver.addConstraint(ex.data, LE, upperLim);

	            try {
	                // The model file is written after all rows are added, so it shows the full
	                // problem that is solved next.
	                solver.writeLp("E:\\Inbox\\write_LP_new.txt");
	            } catch (LpSolveException e) {
	                e.printStackTrace(); // the copy of the model is for reading only: solve without it
	            }
	            
	            //vitaminu sumuliavimo apribojimai, praplecia anksciau uzbloke nustatytus.
	            
	            ex.UpVitC = ex.tmpDienos*ex.VitC*Constants.upperTolVitC;
	            // The Up fields are computed and sent back on ex, but no constraint is added for
	            // them. They use neither Paklaida nor weight2.
	            ex.UpVitA = ex.tmpDienos*ex.VitA*Constants.upperTolVitA;
	            ex.UpMinCa = ex.tmpDienos*ex.MinCa*Constants.upperTolMikrelCa;
	            ex.UpMinNa = ex.tmpDienos*ex.MinNa*Constants.upperTolMikrelNa;
	            ex.UpVitE = ex.tmpDienos*ex.VitE*Constants.upperTolVitE;
	            ex.UpVitB1 = ex.tmpDienos*ex.VitB1*Constants.upperTolVitB1;
	            ex.UpVitB2 = ex.tmpDienos*ex.VitB2*Constants.upperTolVitB2;
	            ex.UpVitB3 = ex.tmpDienos*ex.VitB3*Constants.upperTolVitB3;
	            ex.UpVitB6 = ex.tmpDienos*ex.VitB6*Constants.upperTolVitB6;
	            ex.UpVitB12= ex.tmpDienos*ex.VitB12*Constants.upperTolVitB12;
	            ex.UpVitPP = ex.tmpDienos*ex.VitPP*Constants.upperTolVitPP;
	            ex.UpFosf = ex.tmpDienos*ex.Fosf*Constants.upperTolMikrelP;
	            ex.UpSiera = ex.tmpDienos*ex.Siera*Constants.upperTolMikrelS;
	            ex.UpLiquid = ex.tmpDienos*ex.Liquid*Constants.upperTolLiquid;

	            // The status code always goes back on ex. For any status other than OPTIMAL, rezai
	            // and the totals keep the values received in the request.
	            ex.rez = solver.solve();
	            if (ex.rez == LpSolve.OPTIMAL) {
	                int nr=0;
	                // getPrimalSolution fills 1 + rows + columns values: index 0 is the objective
	                // value, 1..Nrows are the row activities and the rest are the column values.
	                // Index k therefore maps to product k - Nrows.
	                int sz = solver.getNrows() + solver.getNcolumns() + 1;
	                double[] var = new double[sz];
	                solver.getPrimalSolution(var);

	                // A first pass counts the positive columns so that rezai can be sized exactly
	                // before the second pass fills it.
	                for (int k=solver.getNrows()+1; k<sz;k++) {
	                    if (var[k] > 0)  nr++;
	                }

	                ex.rezai = new String[nr];
	                int cntr=0;

	                // These nutrient fields switch from targets to totals of the chosen plan, so
	                // they are zeroed first. The sum fields, ivairove and mase are not reset and
	                // add onto whatever values arrived in the request.
	                ex.Liquid = 0;
					ex.J = 0;
					ex.Siera = 0;
					ex.Fosf = 0;					
					ex.VitPP = 0;
					ex.VitB12 = 0;					
					ex.VitB6 = 0;
					ex.VitB3 = 0;
					ex.VitB2 = 0;
					ex.VitB1 = 0;					
					ex.VitE = 0;
					ex.MinNa = 0;
					ex.MinCa = 0;
					ex.VitA = 0;
					ex.VitC = 0;

	                for (int k=solver.getNrows()+1; k<sz;k++) {


	                    if (var[k] > 0){
	                        int j=k-solver.getNrows();
	                        
							// Dish amounts are truncated to whole units, for example 3.0 gives
							// "name,3 vnt". Other products are reported as var times 10, for
							// example 0.5 gives "name,5.0 100g".
							if (ex.prodActiv[j].getDish() == 1) {
								ex.rezai[cntr] = ex.prodActiv[j].getName()+","+Integer.toString((int)var[k])+" vnt";
	                         } else {
		                        ex.rezai[cntr] = ex.prodActiv[j].getName()+","+Double.toString(var[k]*10)+" 100g";
	                         }

	                        ex.sumcal += var[k]*ex.prodActiv[j].getCalories();
	                        ex.sumpro += var[k]*ex.prodActiv[j].getProteins();
	                        ex.sumfat += var[k]*ex.prodActiv[j].getFats();
	                        ex.sumcar += var[k]*ex.prodActiv[j].getCarbohydrates();
	                        
	                        ex.sumak += var[k]*ex.prodActiv[j].getPrice();
	                        
	                        ex.sumaks += var[k]*(ex.prodActiv[j].getPrice()-
					           (ex.prodActiv[j].getPrice()*ex.prodActiv[j].getTaste()*Constants.tasteIndex));
						           
						    ex.VitC += var[k]*ex.prodActiv[j].getVitC();
						    ex.VitA += var[k]*ex.prodActiv[j].getVitA();
						    ex.MinCa += var[k]*ex.prodActiv[j].getMinCa();
						    ex.MinNa += var[k]*ex.prodActiv[j].getMinNa();
						    
						    ex.VitE += var[k]*ex.prodActiv[j].getVitE();
						    ex.VitB1 += var[k]*ex.prodActiv[j].getVitB1();
						    ex.VitB2 += var[k]*ex.prodActiv[j].getVitB2();
						    ex.VitB3 += var[k]*ex.prodActiv[j].getVitB3();
						    ex.VitB6 += var[k]*ex.prodActiv[j].getVitB6();
						    
						    ex.VitB12 += var[k]*ex.prodActiv[j].getVitB12();
						    ex.VitPP += var[k]*ex.prodActiv[j].getVitPP();
						    ex.Fosf += var[k]*ex.prodActiv[j].getMinP();
						    ex.Siera += var[k]*ex.prodActiv[j].getMinS();
						    ex.J += var[k]*ex.prodActiv[j].getMinJ();
						    ex.Liquid += var[k]*ex.prodActiv[j].getLiquid();
							
	                        // Because getDish() is 1 only for dishes among the values tested here,
	                        // ivairove adds up the dish units chosen. mase adds up the raw column
	                        // values of dishes and products together.
	                        ex.ivairove += var[k]*ex.prodActiv[j].getDish();
	                        cntr++;
	                        ex.mase += var[k];
	                    }

	                    
	                }
	            }
	        }	
	        } catch (LpSolveException e) {
	            e.printStackTrace();
	            // The exception is rethrown so that the outer catch logs it and answers with 500.
	            // finally still frees the native lp_solve model on every path once makeLp has
	            // returned.
	            throw e;
	        } finally {
	            if (solver != null) solver.deleteLp();
	        }
	        
			// The reply is the same Exchange object that was read, serialized again with the
			// results written into it.
			outStream= new ObjectOutputStream(response.getOutputStream());
			outStream.writeObject(ex);
			outStream.flush();
			outStream.close();
			inStream.close();
			

		} catch (Exception e) {
			// The input stream is closed only on the success path above. Here the exception text
			// is logged before the error status is sent.
			writeLog(e.toString());
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST is handled exactly like GET, because the request body carries the serialized
		// Exchange either way.
		doGet(request, response);
	}
	
	public void writeLog(String toPrint){
		String filePath="E:\\Inbox\\testing.txt";

		try {
			// FileWriter is opened without append, so each call replaces the file's contents and
			// only the latest message remains. A failure to write is only printed, never thrown to
			// the caller.
			FileWriter fWriter=new FileWriter(filePath);
			PrintWriter pw = new PrintWriter(fWriter);
			pw.println(toPrint);
			pw.close();

		} catch (Exception e) {
			e.printStackTrace();

		}
	}
	
	

}
