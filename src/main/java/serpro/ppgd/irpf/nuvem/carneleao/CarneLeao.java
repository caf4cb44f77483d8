/*
 * Groups one declaration's records: a single RegistroIR and Registro01 plus lists of Registro02
 * and Registro03. The setters store the given references and the getters return them, with no
 * validation, so each field stays null until it is set.
 */
package serpro.ppgd.irpf.nuvem.carneleao;

import java.util.List;

public class CarneLeao {

  private RegistroIR registroIR;

  private Registro01 registro01;

  private List<Registro02> registros02;

  private List<Registro03> registros03;

  public RegistroIR getRegistroIR() {
    return registroIR;
  }

  public void setRegistroIR(RegistroIR registroIR) {
    this.registroIR = registroIR;
  }

  public Registro01 getRegistro01() {
    return registro01;
  }

  public void setRegistro01(Registro01 registro01) {
    this.registro01 = registro01;
  }

  public List<Registro02> getRegistros02() {
    return registros02;
  }

  public void setRegistros02(List<Registro02> registros02) {
    this.registros02 = registros02;
  }

  public List<Registro03> getRegistros03() {
    return registros03;
  }

  public void setRegistros03(List<Registro03> registros03) {
    this.registros03 = registros03;
  }
}
