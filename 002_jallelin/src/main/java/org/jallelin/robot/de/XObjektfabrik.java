package org.jallelin.robot.de;

import org.jallelin.robot.adapter.XAdapter;
import org.jallelin.robot.defs.ESensorType;

/**
 * Bedienschnittstelle der Roboterobjekte.
 * <p>
 * Dies ist das Bindeglied zwischen der Facette "Befehlsablauf" und der Facette "Roboterobjekte",
 * letztere sind verborgen hinter ihren Interfaces.
 * </p><p>
 * Alleine Aufgabe der Methoden der Objektfabrik ist das "Herausblasen" von Roboterobjekten mit
 * Schnittstellen. Das Festlegen der Abkürzungen der Sensor- und Motoranschlüssen.
 * </p>
 */

class XObjektfabrik implements IObjektfabrik {

    // Alleine Aufgabe der Methoden der Objektfabrik ist das "Herausblasen" von Roboterobjekten mit
    // Schnittstellen.

// Erzeugen Interface

    /**
     * Konstruktor (Initialisiert die Factory).
     */
    XObjektfabrik() {

        // Must run before any adapter-backed object is built, since XMonitor, XLautsprecher and
        // XPCKonsole fetch their adapters in their constructors.
        XAdapter.initFactory();

    }

    @Override
    public IMotor erzeugeMotor(final EMotoranschluss pMotoranschluss) {

        // Each call builds a new XMotor around the CMotor that CMotor.getMotor returns for that
        // port.
        return new XMotor(pMotoranschluss);

    }

    @Override
    public IPilot erzeugePiloten(final EMotoranschluss pLinkerAnschluss,
                                 final EMotoranschluss pRechterAnschluss) {

        // XPilot obtains its CPilot through getPilotSingleton, so pilots from this factory may
        // share one underlying pilot.
        return new XPilot(pLinkerAnschluss, pRechterAnschluss);

    }

    @Override
    public IPilot erzeugePiloten(final EMotoranschluss pLinkerAnschluss,
                                 final EMotoranschluss pRechterAnschluss,
                                 final float pAchsabstand, final float pRaddurchmesser) {

        return new XPilot(pLinkerAnschluss, pRechterAnschluss, pRaddurchmesser, pAchsabstand);

    }

    @Override
    public ITastsensor erzeugeTastsensor(final ETaster pTaster) {

        // One overload takes a control button, the other a sensor port.
        return new XTastsensor(pTaster);

    }

    @Override
    public ITastsensor erzeugeTastsensor(final ESensoranschluss pSensoranschluss) {

        return new XTastsensor(pSensoranschluss);

    }

    @Override
    public ISensor erzeugeUltraschallsensor(final ESensoranschluss pSensoranschluss) {

        // Ultrasonic and sound sensors have no class of their own; a plain XSensor typed by
        // ESensorType serves them.
        return new XSensor(pSensoranschluss, ESensorType.ULTRASONIC_SENSOR);

    }

    @Override
    public ISensor erzeugeSchallsensor(final ESensoranschluss pSensoranschluss) {

        return new XSensor(pSensoranschluss, ESensorType.SOUND_SENSOR);

    }

    @Override
    public ILichtsensor erzeugeLichtsensor(final ESensoranschluss pSensoranschluss) {

        return new XLichtsensor(pSensoranschluss);

    }

    @Override
    public IMonitor erzeugeMonitor() {

        return new XMonitor();

    }

    @Override
    public ILautsprecher erzeugeLautsprecher() {

        return new XLautsprecher();

    }

    @Override
    public IUhr erzeugeUhr() {

        return new XUhr();

    }

    @Override
    public IPCKonsole erzeugePCKonsole() {

        return new XPCKonsole();
    }


}
