package serpro.ppgd.irpf.nuvem.carneleao;

/**
 * Plain holder of the carne-leao record Registro03.
 */
public class Registro03 {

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
