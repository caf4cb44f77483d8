package serpro.ppgd.irpf.nuvem.carneleao;

/**
 * Plain holder of the carne-leao record Registro02.
 */
public class Registro02 {

	/**
	 * Kept as text, with no validation or padding here.
	 */
	private String nrReg;

	public String getNrReg() {
		return nrReg;
	}

	public void setNrReg(String nrReg) {
		this.nrReg = nrReg;
	}

}
