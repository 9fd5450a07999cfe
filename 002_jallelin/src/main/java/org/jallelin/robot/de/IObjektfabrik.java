package org.jallelin.robot.de;

/**
 * Bedienschnittstelle der Roboterobjekte.
 * <p>
 * Dies ist das Bindeglied zwischen der Facette "Befehlsablauf" und der Facette "Roboterobjekte",
 * letztere sind verborgen hinter ihren Interfaces.
 * </p>
 * <p>
 * Alleinige Aufgabe der Funktionen der Objektfabrik ist das "Herausblasen" von Roboterobjekten mit
 * Schnittstellen, und das Festlegen der Abkürzungen für die Sensor- und Motoranschlüsse.
 * </p>
 */
public interface IObjektfabrik {

    // Alleinige Aufgabe der Funktionen der Objektfabrik
    // ist das "Herausblasen" von Roboterobjekten mit Schnittstellen.

    /**
     * Erzeugt Interface für Motor.
     *
     * @param pMotoranschluss Motoranschluss des Interface
     * @return IMotor  IMotor für den Motor
     */
    IMotor erzeugeMotor(final EMotoranschluss pMotoranschluss);

    /**
     * Erzeugt einen Piloten für die beiden gegebenen Motoranschlüsse.
     * <p>
     * Beide Motoren müssen mit gleicher Geschwindigkeit laufen.
     * </p>
     *
     * @param pLinkerAnschluss  linker Motoranschluss für den Piloten
     * @param pRechterAnschluss rechter Motoranschluss für den Piloten
     * @return IPilot Handle auf den Piloten
     */
    IPilot erzeugePiloten(EMotoranschluss pLinkerAnschluss, EMotoranschluss pRechterAnschluss);

    /**
     * Erzeugt einen Piloten für zwei Motoranschlüssen an einem Robotfahrzeug mit Zwillingsmotoren.
     * <p>
     * Beide Motoren müssen mit gleicher Geschwindigkeit laufen.
     * </p>
     *
     * @param pLinkerAnschluss  linker Motoranschluss für den Piloten
     * @param pRechterAnschluss rechter Motoranschluss für den Piloten
     * @param pAchsabstand      Abstand der Räder zueinander
     * @param pRaddurchmesser   Durchmesser des Rades
     * @return IPilot Handle auf den Piloten
     */
    IPilot erzeugePiloten(EMotoranschluss pLinkerAnschluss, EMotoranschluss pRechterAnschluss, float pAchsabstand, float pRaddurchmesser);

    /**
     * Erzeugt einen Tastsensor für den gegebenen Taster.
     *
     * @param pTaster Taster für den Tastsensor
     * @return ITastsensor  Handle auf den Tastsensor
     */
    ITastsensor erzeugeTastsensor(ETaster pTaster);

    /**
     * Erzeugt einen Tastsensor für den gegebenen Sensoranschluss.
     *
     * @param pSensoranschluss Sensoranschluss für den Tastsensor
     * @return ITastsensor Handle auf den Tastsensor
     */
    ITastsensor erzeugeTastsensor(ESensoranschluss pSensoranschluss);

    /**
     * Erzeugt einen Ultraschallsensor für den gegebenen Sensoranschluss.
     *
     * @param pSensoranschluss Sensoranschluss für den Ultraschallsensor
     * @return ISensor Handle auf den Ultraschallsensor
     */
    ISensor erzeugeUltraschallsensor(ESensoranschluss pSensoranschluss);

    /**
     * Erzeugt einen Schallsensor für den gegebenen Sensoranschluss.
     *
     * @param pSensoranschluss Sensoranschluss für den Schallsensor
     * @return ISensor Handle auf den Schallsensor
     */
    ISensor erzeugeSchallsensor(ESensoranschluss pSensoranschluss);

    /**
     * Erzeugt einen Lichtsensor für den gegebenen Sensoranschluss.
     *
     * @param pSensoranschluss Sensoranschluss für den Lichtsensor
     * @return ILichtsensor Handle auf den Lichtsensor
     */
    ILichtsensor erzeugeLichtsensor(ESensoranschluss pSensoranschluss);

    /**
     * Erzeugt einen Monitor für die Anzeigesteuerung.
     *
     * @return IMonitor Handle auf das Monitorobjekt
     */
    IMonitor erzeugeMonitor();

    /**
     * Erzeugt einen Lautsprecher.
     *
     * @return ILautsprecher  Handle auf das Lautsprecherobjekt
     */
    ILautsprecher erzeugeLautsprecher();

    /**
     * Erzeugt eine Systemuhr.
     *
     * @return IUhr Handle auf das Uhrenobjekt
     */
    IUhr erzeugeUhr();

    /**
     * Erzeugt eine PC-Konsole zur Verbindung mit einem PC.
     *
     * @return IPCKonsole  Handle auf das Konsolenobjekt
     */
    IPCKonsole erzeugePCKonsole();

}
